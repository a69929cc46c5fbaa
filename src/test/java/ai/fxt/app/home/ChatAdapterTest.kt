/*
 * Robolectric tests for the chat list rows and for LinkRouter. The first test writes eight
 * ChatMessage objects into Realm, opens FxtConversationListActivity and inspects rows by adapter
 * position. It covers date labels, which side a text sits on by sender, the countdown bar, link
 * spans, placeholders for an empty message and an unsupported type, a knowledge card, and
 * long-press copy. The second test calls LinkRouter.route with http and fxt urls and reads each
 * started intent from the application shadow. It also checks that a restRequest reaches
 * Store.withdrawals only when the url uses the app's own host name.
 */
package ai.fxt.app.home

import ai.fxt.app.AppTest
import ai.fxt.app.R
import ai.fxt.app.database.model.ChatMessage
import ai.fxt.app.database.model.KnowledgeMessage
import ai.fxt.app.database.model.TextMessage
import android.content.ClipboardManager
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.Spanned
import android.view.View
import android.widget.TextView
import app.utils.LinkRouter
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.backend.Store
import utils.LinkSpan
import java.text.SimpleDateFormat
import java.util.Date

/** Chat rows (bubbles, dates, links, countdown, cards, placeholders, copy) and every LinkRouter route. */
class ChatAdapterTest : AppTest() {
    /**
     * Captured once per test instance. Every message date is computed back from it, so the date
     * labels are all relative to the same moment.
     */
    private val now = System.currentTimeMillis()

    /**
     * A from value of 1 puts the text in the right bubble and 2 puts it in the left bubble, as the
     * assertions show. showDate is true for every message. createDate is Store.iso of minutesAgo
     * before now; for example, 120 gives a time two hours earlier.
     */
    private fun message(id: String, from: Int, minutesAgo: Long, text: String? = null, countDown: Int = 0, type: Int = 0,
                        card: KnowledgeMessage? = null) = ChatMessage().apply {
        this.id = id
        this.from = from
        messageType = type
        showDate = true
        createDate = Store.iso(now - minutesAgo * 60_000)
        // A null text leaves textMessage null; message d relies on this to get the placeholder
        // row.
        textMessage = text?.let { t -> TextMessage().apply { content = t; this.countDown = countDown } }
        knowledgeMessage = card
    }

    /**
     * Scrolls to the position and lets the driver settle so that the holder is bound.
     * findViewHolderForAdapterPosition returns null for an unbound position, which the !! turns
     * into a failure.
     */
    private fun row(pos: Int): View {
        val list = driver.view("recycler_view") as RecyclerView
        list.scrollToPosition(pos)
        driver.settle(0)
        return list.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /**
     * Gives null for a view that is not VISIBLE, so a hidden bubble reads as null instead of as
     * its leftover text.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).takeIf { it.visibility == View.VISIBLE }?.text

    @Test
    fun rowsShowBubblesDatesLinksCountdownCardsAndCopy() {
        signIn(member = true)
        val card = KnowledgeMessage().apply { id = "1"; title = "被辞退如何获得经济补偿" }
        // All eight messages are written in one transaction. copyToRealmOrUpdate keys them by id,
        // so an existing id is replaced rather than duplicated.
        Realm.getDefaultInstance().executeTransaction { r ->
            r.copyToRealmOrUpdate(listOf(
                message("a", 1, 2 * 24 * 60, "我的问题"),
                message("b", 2, 120, "过期", countDown = 30),
                message("c", 2, 5, "点<a href=\"fxt://openPage?pageName=findLawyerOrders\">我的订单</a>\n查看", countDown = 30),
                message("d", 1, 4),
                message("e", 2, 3, "新消息", type = 9),
                message("f", 2, 2, type = 1, card = card),
                message("g", 2, 1, "无倒计时").apply { textMessage!!.countDown = null },
                message("h", 2, 1, "无日期").apply { createDate = "昨天" }))
        }
        driver.start("FxtConversationListActivity")

        val own = row(0)
        // A message older than a day shows an absolute yyyy-MM-dd HH:mm date. Newer messages show
        // relative text, such as hours or minutes ago in the rows below.
        assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date(now - 2 * 24 * 3_600_000L)), own.text(R.id.txt_date))
        assertEquals("我的问题", own.text(R.id.txt_content_right).toString())
        assertEquals(null, own.text(R.id.txt_content_left))
        // A long press on the user's own bubble copies its text to the clipboard and shows a
        // toast.
        own.findViewById<View>(R.id.txt_content_right).performLongClick()
        assertEquals("复制成功", driver.toast())
        val clip = driver.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("我的问题", clip.primaryClip!!.getItemAt(0).text)

        val expired = row(1)
        assertEquals("2小时前", expired.text(R.id.txt_date))
        // Message b is 120 minutes old and message c is 5 minutes old, and both have a countDown
        // of 30. Only c still shows its countdown bar.
        assertEquals(View.GONE, expired.findViewById<View>(R.id.ly_countdown).visibility)

        val linked = row(2)
        assertEquals("5分钟前", linked.text(R.id.txt_date))
        assertEquals(View.VISIBLE, linked.findViewById<View>(R.id.ly_countdown).visibility)
        val left = linked.findViewById<TextView>(R.id.txt_content_left)
        // The anchor markup is dropped from the shown text, while the link text and the newline
        // are kept.
        assertEquals("点我的订单\n查看", left.text.toString())
        // single() asserts that there is exactly one LinkSpan. Clicking it routes the fxt openPage
        // link to MyReleaseOrderActivity.
        val span = (left.text as Spanned).getSpans(0, left.text.length, LinkSpan::class.java).single()
        span.onClick(left)
        driver.settle()
        assertEquals("MyReleaseOrderActivity", driver.current?.javaClass?.simpleName)
        driver.back()

        assertEquals("[未知消息]", row(3).text(R.id.txt_content_right).toString())
        // Message d has no text and shows the unknown-message placeholder on the right. Message e
        // has type 9 and shows the unsupported-version notice on the left.
        assertTrue(row(4).text(R.id.txt_content_left)!!.startsWith("[当前版本不支持查看此消息"))
        // A reply without a countDown, or with a date that doesn't parse (sorted last), shows no countdown.
        val last = (driver.view("recycler_view") as RecyclerView).adapter!!.itemCount - 1
        for ((pos, text) in listOf(6 to "无倒计时", last to "无日期")) {
            assertEquals(text, row(pos).text(R.id.txt_content_left).toString())
            assertEquals(View.GONE, row(pos).findViewById<View>(R.id.ly_countdown).visibility)
        }
        val cardRow = row(5)
        assertEquals("被辞退如何获得经济补偿", cardRow.text(R.id.cardTitle).toString())
        cardRow.performClick()
        driver.settle()
        assertEquals("KnowledgeCardActivity", driver.current?.javaClass?.simpleName)
        // The card's id is passed to KnowledgeCardActivity as the cardId extra.
        assertEquals("1", driver.current!!.intent.getStringExtra("cardId"))
    }

    @Test
    fun linkRouterOpensEachPageAndFiresRestRequestsWithTheAppHeaders() {
        signIn(member = true)
        val from = driver.current!!
        // Routes from the signed-in screen, then returns the simple class name of the next started
        // activity paired with its url extra, or its id extra when there is no url.
        fun route(url: String): Pair<String, String?> {
            LinkRouter.route(from, url)
            val next = shadowOf(driver.app).nextStartedActivity
            return next.component!!.shortClassName.substringAfterLast('.') to (next.getStringExtra("url") ?: next.getStringExtra("id"))
        }
        assertEquals("WebViewActivity" to "https://example.com/a", route("https://example.com/a"))
        assertEquals("FindLawyerActivity" to null, route("fxt://openPage?pageName=findLawyerForm"))
        assertEquals("BuyProductActivity" to null, route("fxt://openPage?pageName=buyPage"))
        assertEquals("WebViewActivity" to driver.app.getString(R.string.introPage_url), route("fxt://openPage?pageName=buyIntroPage"))
        // The part after # is passed on as the id. The same link without it starts no activity, as
        // the next two lines check.
        assertEquals("ApplicantLawyerActivity" to "o42", route("fxt://openPage?pageName=findLawyerDetail#o42"))
        LinkRouter.route(from, "fxt://openPage?pageName=findLawyerDetail")
        assertNull(shadowOf(driver.app).nextStartedActivity)
        assertEquals("MyReleaseOrderActivity" to null, route("fxt://openPage?pageName=findLawyerOrders"))

        synchronized(Store) { Store.userByPhone("13800000001")!!.money = 20.0 }
        // restRequest sends the embedded url. With money set to 20.0, Store records exactly one
        // withdrawal for this phone.
        LinkRouter.route(from, "fxt://restRequest?url=http://localhost:18765/fxt/user/withdrawals")
        assertTrue(driver.waitFor { synchronized(Store) { Store.withdrawals == listOf("13800000001 20.0") } })
        // The user's token goes only to the app's own hosts: the same server under another name gets no request.
        synchronized(Store) { Store.userByPhone("13800000001")!!.money = 5.0 }
        LinkRouter.route(from, "fxt://restRequest?url=http://127.0.0.1:18765/fxt/user/withdrawals")
        assertFalse(driver.waitFor(2000) { synchronized(Store) { Store.withdrawals.size > 1 } })
    }
}
