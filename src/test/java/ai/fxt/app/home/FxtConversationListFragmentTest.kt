/*
 * Robolectric tests for the chat page inside FxtHomeActivity, reached by closing the signed-in
 * screens and starting the home activity directly. The first test checks the pull and acks of
 * queued messages, the red-envelope dialog shown on start, the collapsed and expanded input,
 * sending text, the shortcut row and the first item of the bottom-menu grid. The second test
 * drives the hold-to-talk button with synthetic touches while ShadowAudioRecord feeds fixed sample
 * levels. The third test claims a company coupon through the red-envelope dialog and lands on
 * CouponListActivity.
 */
package ai.fxt.app.home

import ai.fxt.app.AppTest
import ai.fxt.app.R
import ai.fxt.app.data.CouponInfo
import ai.fxt.app.database.model.ChatMessage
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.realm.Realm
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import stubs.backend.*

/** The second home's chat page (pulls, acks, text panel, shortcuts, menu, voice) and the red-envelope dialog. */
class FxtConversationListFragmentTest : AppTest() {
    private val phone = "13800000001"
    private fun user() = synchronized(Store) { Store.userFor(phone) }
    private val stored get() = Realm.getDefaultInstance().where(ChatMessage::class.java).findAll()
    private fun screen() = driver.current?.javaClass?.simpleName
    private fun vis(id: String) = driver.view(id).visibility
    // Finds the red-envelope dialog fragment by the tag red in the home activity's support
    // fragment manager.
    private fun red() = (driver.current as FxtHomeActivity).supportFragmentManager.findFragmentByTag("red")
    // The texts of the user's sent messages in server order, read under the Store lock.
    private fun sent() = synchronized(Store) { user().messages.filter { it.from == FROM_USER }.map { it.textMessage?.content } }

    @Test
    fun pullsAcksSendsAndOpensShortcutsAndMenu() {
        Backend.grantMembership(phone)
        signIn(phone)
        synchronized(Store) { repeat(3) { Store.addMessage(user(), FROM_ASSISTANT, TYPE_TEXT, TextMsg("第${it}条", 0)) } }
        // Closes the login screens first so that FxtHomeActivity starts on its own.
        driver.close()
        driver.start("FxtHomeActivity")
        // The greeting plus three queued messages give 4 local rows, and every server message
        // after the greeting must be acked.
        assertTrue(driver.waitFor { stored.size == 4 && synchronized(Store) { user().messages.drop(1).all { it.acked } } })
        // The red-envelope dialog is open on start, and back dismisses it before the input is
        // used.
        assertTrue(red()!!.isAdded)
        driver.back()

        driver.tap("inputShrink")
        // Shrinking hides the input row and shows the collapsed input prompt.
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(vis("lyInputMessage"), vis("bottom_txt_input")))
        driver.tap("txtInputClick")
        assertEquals(View.VISIBLE, vis("lyInputMessage"))
        driver.tap("sendMessage")
        assertEquals("请输入你的问题", driver.toast())
        driver.type("edt_message", "我想找律师")
        driver.tap("sendMessage")
        // The typed text and its reply raise the server count from 4 to 6.
        assertTrue(driver.waitFor { synchronized(Store) { user().messages.size == 6 && user().messages.drop(1).all { it.acked } } && stored.size == 6 })

        val row = driver.view("bottomShortcut") as ViewGroup
        val items = (0 until row.childCount).map { row.getChildAt(it) }
        assertEquals(listOf("问问题", "找律师", "领红包"), items.map { it.findViewById<TextView>(R.id.txtTitle).text.toString() })
        // Only the third shortcut shows its hint dot.
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), items.map { it.findViewById<View>(R.id.dotHint).visibility })
        items[0].performClick()
        // The first shortcut sends its own text after the text typed earlier.
        assertTrue(driver.waitFor { sent() == listOf("我想找律师", "我想问问题") })
        items[2].performClick()
        driver.settle()
        assertTrue(red()!!.isAdded)
        driver.back()
        items[1].performClick()
        driver.settle()
        assertEquals("FindLawyerActivity", screen())
        driver.back()

        driver.tap("showBottomMenu")
        val grid = (driver.view("viewPager") as ViewPager).getChildAt(0) as RecyclerView
        // The first page of the menu is a RecyclerView with 3 items, and its first item opens
        // MyReleaseOrderActivity.
        assertEquals(3, grid.adapter!!.itemCount)
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        driver.settle()
        assertEquals("MyReleaseOrderActivity", screen())
    }

    @Test
    fun holdToTalkRecordsCancelsAndSendsUpToTheUpload() {
        Backend.grantMembership(phone)
        synchronized(Store) { user().coupons.add(CouponInfo(status = 2)) }
        val home = startHome(phone) as FxtHomeActivity
        driver.tap("btn_show_voice")
        val mic = driver.view("startVoice") as TextView
        val bg = driver.view("dm_rl_bg")
        // Each touch sends one MotionEvent at x 10 and the given y, then settles for 400 ms. A y
        // of -200 is a slide far above the button, and 10 is inside it.
        fun touch(action: Int, y: Float) { mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10f, y, 0)); driver.settle(400) }
        fun image() = shadowOf(bg.background).createdFromResId
        // Each read blocks for 50 ms and fills the buffer with one level. A level of 0 gives
        // silence, and 12000 is loud enough to reach the yuyin_voice_5 image.
        fun speak(level: Short) = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(50)
                data.fill(level, offset, offset + size)
                return size
            }
        })

        speak(0)
        touch(MotionEvent.ACTION_DOWN, 10f)
        assertEquals(listOf(View.VISIBLE, "松开  发送", R.drawable.yuyin_voice_1), listOf(bg.visibility, mic.text.toString(), image()))
        touch(MotionEvent.ACTION_MOVE, -200f)
        assertEquals("松开  取消", (driver.view("dm_tv_txt") as TextView).text.toString())
        assertEquals(R.drawable.yuyin_cancel, image())
        // Releasing after sliding up cancels the recording: the overlay hides and the label
        // returns to its idle text.
        touch(MotionEvent.ACTION_UP, -200f)
        assertEquals(listOf(View.GONE, "语音输入"), listOf(bg.visibility, mic.text.toString()))

        touch(MotionEvent.ACTION_DOWN, 10f)
        // A short, silent hold ends with the toast saying nothing was said.
        touch(MotionEvent.ACTION_UP, 10f)
        assertTrue(driver.waitFor { driver.toast() == "您好像没说话" })
        // The recogniser stand-in recognises no speech: a recognised text is handed on as it would hand it.
        home.conversationFragment!!.onVoiceRecognized("我想找律师")
        // onVoiceRecognized is called directly with a text. The upload that follows fails with a
        // retry toast, which the test waits up to 30 seconds for.
        assertTrue(driver.waitFor(30000) { driver.toast() == "上传失败，请重试" })

        speak(12000)
        touch(MotionEvent.ACTION_DOWN, 10f)
        assertTrue(driver.waitFor { image() == R.drawable.yuyin_voice_5 })
        touch(MotionEvent.ACTION_UP, 10f)
        // Loud input that produces no recognised text ends with the not-recognised toast.
        assertTrue(driver.waitFor { driver.toast() == "未识别" })
    }

    @Test
    fun redEnvelopeClaimsCouponsByCompany() {
        startHome(phone)
        val dialog = (red() as android.support.v4.app.DialogFragment).dialog!!
        // Tapping with an empty company field leaves the dialog open.
        driver.tap("btnGet")
        assertTrue(dialog.isShowing)
        // The spaces around the company name are trimmed, as the coupon's notice shows below.
        driver.type("edtCompany", " 某某科技有限公司 ")
        driver.tap("btnGet")
        assertTrue(driver.waitFor { screen() == "CouponListActivity" && (driver.view("couponListView") as ViewGroup).childCount == 1 })
        assertEquals("领取优惠券成功，请到我的优惠券查看", driver.toast())
        assertFalse(dialog.isShowing)
        assertEquals("限某某科技有限公司使用", user().coupons.single().notice)
    }
}
