/*
 * Robolectric tests for FxtConversationListActivity. Each test starts from a sign-in, reads server
 * state from Store under its lock, and reads local messages from Realm. The tests cover the first
 * pull of 250 queued assistant messages plus the greeting, and sending typed and quick-menu
 * messages. They also cover an IM message delivered through AVIMClient.deliver and the promotion
 * dialog on a first non-member login. Further tests check where txt_menu leads depending on
 * membership and storage permission, and the purchase offer and logout after Store.tokens is
 * cleared. The last test checks that the double-back exit is caught through a SecurityManager.
 */
package ai.fxt.app.home

import ai.fxt.app.AppTest
import ai.fxt.app.database.model.ChatMessage
import ai.fxt.app.session.UserSession
import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.avos.avoscloud.im.v2.AVIMClient
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.backend.FROM_ASSISTANT
import stubs.backend.FROM_USER
import stubs.backend.Store
import stubs.backend.TYPE_TEXT
import stubs.backend.TextMsg
import java.security.Permission

/** The chat home (pull, send, menu, header, promotion, session errors, back) and incoming IM messages. */
class FxtConversationListActivityTest : AppTest() {
    /**
     * A getter, so each read runs a new Realm query and sees the messages written since the last
     * read.
     */
    private val stored get() = Realm.getDefaultInstance().where(ChatMessage::class.java).findAll()
    /**
     * Locks Store like every other Store access here. The !! fails the test if no user exists for
     * the phone.
     */
    private fun user(phone: String = "13800000001") = synchronized(Store) { Store.userByPhone(phone)!! }
    private fun screen() = driver.current?.javaClass?.simpleName
    private fun text(id: String) = (driver.view(id) as TextView).text.toString()

    private fun openChat(phone: String = "13800000001", member: Boolean = true) {
        signIn(phone, member)
        driver.start("FxtConversationListActivity")
    }

    /**
     * The quick buttons sit in the bottom menu, which img_show_menu_text opens only while the
     * input is empty, as the first test shows.
     */
    private fun quick(button: String) {
        driver.tap("img_show_menu_text")
        driver.tap(button)
    }

    private fun row(pos: Int): View {
        val list = driver.view("recycler_view") as RecyclerView
        list.scrollToPosition(pos)
        driver.settle(0)
        return list.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    @Test
    fun firstFocusPullsEveryPageThenSendsTypedAndQuickMessages() {
        signIn(member = true)
        // The 250 assistant messages plus the greeting make the 251 stored rows expected once the
        // loading popup hides.
        synchronized(Store) { repeat(250) { Store.addMessage(user(), FROM_ASSISTANT, TYPE_TEXT, TextMsg("第${it}条", 0)) } }
        driver.start("FxtConversationListActivity")
        val loading = shadowOf(driver.app).latestPopupWindow
        assertNotNull(loading)
        assertTrue(driver.waitFor { !loading.isShowing })
        assertEquals(251, stored.size)
        assertTrue(row(0).findViewById<TextView>(ai.fxt.app.R.id.txt_content_left).text.startsWith("您好，我是您的法律助手"))

        // Blank but non-empty input makes the same button show a toast asking for a question,
        // instead of opening the menu.
        driver.type("edt_message", "   ")
        driver.tap("img_show_menu_text")
        assertEquals("请输入你的问题", driver.toast())
        driver.type("edt_message", "")
        driver.tap("img_show_menu_text")
        assertEquals(View.VISIBLE, driver.view("bottom_menu").visibility)
        driver.tap("img_close")
        assertEquals(View.GONE, driver.view("bottom_menu").visibility)

        val sent = ArrayList<String>()
        for (button in listOf("txt_ask", "txt_find_lawyer", "txt_order")) {
            quick(button)
            // Waits until each quick button has added one more user message on the server before
            // recording its text, so sent keeps the order of the presses.
            assertTrue(driver.waitFor { synchronized(Store) { user().messages.count { it.from == FROM_USER } == sent.size + 1 } })
            sent.add(user().messages.last { it.from == FROM_USER }.textMessage!!.content!!)
        }
        assertEquals(listOf("我想问问题", "我想找律师", "我想看订单"), sent)

        driver.tap("img_head")
        assertEquals("MineActivity", screen())
    }

    @Test
    fun imReplyIsStoredAckedAndShown() {
        openChat()
        driver.type("edt_message", "我想找律师")
        driver.tap("img_show_menu_text")
        // The server then holds three messages: the greeting, the sent question and the reply.
        // Every message after the greeting must be acked.
        assertTrue(driver.waitFor { synchronized(Store) { user().messages.size == 3 && user().messages.drop(1).all { it.acked } } })
        assertTrue(driver.waitFor { stored.size == 3 })
        assertEquals("", (driver.view("edt_message") as EditText).text.toString())
        assertEquals("我想找律师", row(1).findViewById<TextView>(ai.fxt.app.R.id.txt_content_right).text.toString())
        assertTrue(row(2).findViewById<TextView>(ai.fxt.app.R.id.txt_content_left).text.contains("找律师表单"))

        // A message arriving while the user types leaves the typed text in the box.
        driver.type("edt_message", "还有一个问题")
        // The message is added to Store and then pushed as JSON through the IM client for this
        // user's id. deliver must return true.
        val pushed = synchronized(Store) { Store.addMessage(user(), FROM_ASSISTANT, TYPE_TEXT, TextMsg("补充说明", 0)) }
        assertTrue(AVIMClient.deliver(user().userId, Store.gson.toJson(pushed)))
        assertTrue(driver.waitFor { stored.size == 4 })
        // Waits 600 ms after the message is stored, so any later refresh of the screen has run
        // before the input box is checked.
        driver.settle(600)
        assertEquals("还有一个问题", (driver.view("edt_message") as EditText).text.toString())
    }

    @Test
    fun promotionShowsOnlyForFirstLoginNonMember() {
        openChat("13800000001", member = true)
        // A member gets no dialog. A first login without membership gets the promotion, and
        // starting the chat home again does not show it a second time.
        assertNull(driver.dialog())

        openChat("13800000002", member = false)
        assertEquals("365服务限时优惠", text("tv_title"))
        driver.tap("btn_pay")
        assertEquals("BuyProductActivity", screen())
        driver.start("FxtConversationListActivity")
        assertNull(driver.dialog())
    }

    @Test
    fun txtMenuOpensShareCodeForMemberAndIntroPageOtherwise() {
        openChat()
        driver.tap("txt_menu")
        // Without the storage permission, the tap shows a toast that names WRITE_EXTERNAL_STORAGE.
        assertTrue(driver.toast()!!.contains("WRITE_EXTERNAL_STORAGE"))
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        driver.tap("txt_menu")
        assertTrue(driver.waitFor { screen() == "SharedRiskActivity" })
        assertEquals("我的邀请码：${user().shareCode}", text("txt_code"))

        openChat("13800000002", member = false)
        // Closes the promotion shown to this first-login non-member, so that later taps reach the
        // screen behind it.
        driver.tap("iv_close")
        driver.tap("txt_menu")
        assertEquals("WebViewActivity", screen())
        assertEquals(driver.app.getString(ai.fxt.app.R.string.introPage_url), driver.current!!.intent.getStringExtra("url"))
    }

    @Test
    fun nonMemberIsOfferedPurchaseAndLostSessionLogsOut() {
        openChat("13800000002", member = false)
        driver.tap("iv_close")
        quick("txt_ask")
        val offer = driver.dialog() as AlertDialog
        assertEquals("尚未购买365服务", shadowOf(offer).message)
        // The positive button of the offer dialog leads to RegisterActivity.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        driver.settle()
        assertEquals("RegisterActivity", screen())

        driver.start("FxtConversationListActivity")
        // With every server token cleared, the next request finds no session. The app then returns
        // to login, clears the stored user and empties Realm.
        synchronized(Store) { Store.tokens.clear() }
        quick("txt_ask")
        assertEquals("LoginActivity", screen())
        assertNull(UserSession.loadUser())
        assertEquals(0, stored.size)
    }

    @Test
    fun backTwiceWithinTwoSecondsExits() {
        openChat()
        val chat = driver.current!!
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // The first back press only shows a toast. A second press within two seconds calls
        // System.exit(0).
        chat.dispatchKeyEvent(back)
        assertEquals("再按一次退出程序", driver.toast())
        assertFalse(chat.isFinishing)
        val old = System.getSecurityManager()
        // checkPermission accepts everything so that other checks pass. checkExit throws, which
        // turns the exit into an exception that carries the status.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            chat.dispatchKeyEvent(back)
            fail("no exit")
        } catch (e: SecurityException) {
            assertEquals("exit 0", e.message)
        } finally {
            // The previous manager is restored even when an assertion fails, so later tests run
            // with it again.
            System.setSecurityManager(old)
        }
        assertTrue(chat.isFinishing)
    }
}
