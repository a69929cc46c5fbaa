/*
 * Drives the questions list in two forms: as the home's second tab, which lists the user's
 * questions in pages with a status on each row, and opened with a questionId, which shows one
 * question's thread. Questions, follow-ups and answers are seeded straight into the Store under
 * its lock. The backend is stopped and restarted to make single requests fail. The thread test
 * covers an empty send, a follow-up, asking experts to call, the hidden QR screenshot, and paying
 * for locked answers by WeChat and by Alipay.
 */
package ai.fxt.app.home.question

import ai.fxt.app.AppTest
import ai.fxt.app.R
import ai.fxt.app.data.CouponInfo
import ai.fxt.app.session.UserSession
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.*
import org.junit.Test
import stubs.backend.*

/** My questions (pages, status text) open their thread: follow-up, contact experts, QR screenshot, paying for an answer. */
class QuestionListActivityTest : AppTest() {
    private val phone = "13800000001"
    private fun user() = synchronized(Store) { Store.userFor(phone) }
    private fun screen() = driver.current?.javaClass?.simpleName
    private fun text(id: String) = (driver.view(id) as TextView).text.toString()
    private val list get() = driver.view("questionList") as RecyclerView
    // Scrolls to the row first and settles with no delay so that its view holder exists before it
    // is looked up.
    private fun row(pos: Int): View {
        list.scrollToPosition(pos)
        driver.settle(0)
        return list.findViewHolderForAdapterPosition(pos)!!.itemView
    }
    private fun payButton(pos: Int) = row(pos).findViewById<TextView>(R.id.btnPayAnswer)

    @Test
    fun myQuestionsPageWithStatusesAndOpenTheirThread() {
        Backend.grantMembership(phone)
        synchronized(Store) { user().coupons.add(CouponInfo(status = 2)) }
        startHome(phone)
        val tabs = driver.view("tabLayout") as TabLayout
        tabs.getTabAt(1)!!.select()
        // A member with no questions gets the empty view on the second tab.
        assertTrue(driver.waitFor { driver.view("emptyView").visibility == View.VISIBLE })

        // Seeds twelve questions, newest last: nine plain ones, one with an unanswered follow-up
        // made by setting parentId on a later user message, one whose follow-up is sent as a reply
        // to it, and one message with no answer.
        synchronized(Store) {
            val u = user()
            repeat(9) { Store.send(u, "问题$it", null, null) }
            Store.addMessage(u, FROM_USER, TYPE_TEXT, TextMsg("再问", 0)).parentId = Store.send(u, "追问未答", null, null)[0].id
            Store.send(u, "再问", Store.send(u, "追问已答", null, null)[0].id, null)
            Store.addMessage(u, FROM_USER, TYPE_TEXT, TextMsg("没人答", 0))
        }
        // Switching tabs away and back reloads the list; ten rows come first, newest first, so the
        // four newest read: waiting, follow-up answered, follow-up waiting, answered.
        tabs.getTabAt(0)!!.select()
        tabs.getTabAt(1)!!.select()
        assertTrue(driver.waitFor { list.adapter!!.itemCount == 10 })
        assertEquals(View.GONE, driver.view("emptyView").visibility)
        assertEquals(listOf("待回答", "追问已回答", "追问待回答", "已回答"), (0..3).map { row(it).findViewById<TextView>(R.id.txtQuestionStatus).text.toString() })

        // A load-more that fails keeps the list and is asked for again by the next one.
        Backend.stop()
        list.scrollBy(0, 100000)
        assertFalse(driver.waitFor(2000) { driver.view("emptyView").visibility == View.VISIBLE })
        Backend.start()
        // Scrolling up and down again asks for the same page; the two remaining questions arrive,
        // and one more scroll adds the footer row at position 12.
        list.scrollBy(0, -300)
        list.scrollBy(0, 100000)
        assertTrue(driver.waitFor { list.adapter!!.itemCount == 12 })
        list.scrollBy(0, 100000)
        assertTrue(driver.waitFor { list.adapter!!.itemCount == 13 })
        assertEquals("没有更多了", (row(12) as TextView).text.toString())

        // Row 1 is the question with the answered follow-up, and its thread opens with that
        // question's id.
        row(1).performClick()
        driver.settle()
        assertEquals(user().messages.first { it.textMessage?.content == "追问已答" }.id, driver.current!!.intent.getStringExtra("questionId"))
    }

    @Test
    fun threadFollowsUpContactsExpertsSharesQrAndPays() {
        Backend.grantMembership(phone)
        signIn(phone)
        // The first of the messages returned by Store.send is used as the question whose thread is
        // opened.
        val q = synchronized(Store) { Store.send(user(), "公司拖欠工资怎么办", null, null)[0] }
        driver.start("QuestionListActivity", mapOf("questionId" to q.id))
        // The thread opens with three rows, together with the contact prompt and its button.
        assertTrue(driver.waitFor { list.adapter!!.itemCount == 3 })
        assertEquals(listOf("如需进一步帮助，可直接与专家通话", "直接与专家通话"), listOf(text("txtLabel"), text("btnContact")))

        // Tapping the input area shows the input; sending it empty only shows a toast, while a
        // typed follow-up adds two rows and is stored with the question as its parent.
        driver.tap("txtInputClick")
        driver.tap("btnSend")
        assertEquals("请输入你的问题", driver.toast())
        driver.type("edt_message", "还要补充什么")
        driver.tap("btnSend")
        assertTrue(driver.waitFor { list.adapter!!.itemCount == 5 })
        assertEquals(q.id, synchronized(Store) { user().messages.last { it.from == FROM_USER }.parentId })

        // Asking for a call shows a toast, then the button's text changes, the button is disabled
        // and the prompt line is hidden.
        driver.tap("btnContact")
        assertEquals("等待专家联系您，请注意接听", driver.toast())
        assertTrue(driver.waitFor { text("btnContact") == "请注意接听专家来电" })
        assertFalse(driver.view("btnContact").isEnabled)
        assertEquals(View.GONE, driver.view("txtLabel").visibility)

        // The (hidden) customer-service button shows the QR code, screenshots the page and shares the picture.
        driver.view("txt_customer_services").performClick()
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(driver.view("lyQrcode").visibility, driver.view("btnContact").visibility))
        assertTrue(driver.waitFor { screen() == "SharePictureActivity" })
        assertNotNull(UserSession.shareBitmap)
        driver.back()
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(driver.view("lyQrcode").visibility, driver.view("btnContact").visibility))

        // A non-member's answers are locked; the one paid for by WeChat opens on PAY_SUCCESS.
        synchronized(Store) { user().memberEnd = 0; user().callStatus[q.id] = 0 }
        val swipe = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (swipe.get(driver.view("swipeView")) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        driver.settle()
        assertEquals(View.GONE, driver.view("btnContact").visibility)
        assertEquals("付费查看答案", payButton(1).text.toString())
        payButton(1).performClick()
        driver.settle()
        driver.tap("weChatPay")
        // The order created for WeChat pay is for the first answer to the question; once the Store
        // marks it paid, WXPayEntryActivity started with errCode 0 returns to the thread with that
        // answer's pay button hidden.
        assertTrue(driver.waitFor { Backend.lastOrderId(phone) != null })
        assertEquals(user().messages.first { it.replyTo == q.id }.id, synchronized(Store) { Store.orders.values.last().messageId })
        Backend.markPaid(Backend.lastOrderId(phone)!!)
        driver.start(fromWeChat("WXPayEntryActivity", Bundle().also(PayResp().apply { errCode = 0 }::toBundle)))
        assertTrue(driver.waitFor { screen() == "QuestionListActivity" && payButton(1).visibility == View.GONE })

        // The second answer is still locked; its Alipay attempt ends in the failure toast, and the
        // last order in the Store is for that answer.
        assertEquals(View.VISIBLE, payButton(2).visibility)
        payButton(2).performClick()
        driver.settle()
        driver.tap("aliPay")
        assertTrue(driver.waitFor { driver.toast() == "支付失败，请重试" })
        assertEquals(user().messages.filter { it.replyTo == q.id }[1].id, synchronized(Store) { Store.orders.values.last().messageId })
    }
}
