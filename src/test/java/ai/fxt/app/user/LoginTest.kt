/*
 * Covers login by SMS code. Sending a code starts a countdown on the disabled send button. A
 * correct code with the agreement ticked stores the session and token, then opens the company
 * form. The field checks fail in a fixed order before any server call, and a wrong code shows the
 * server's message and leaves no user saved. The last test opens the agreement page, then shows
 * that the skip flag in PrefsStore sends a user with no company straight to the chat home.
 */
package ai.fxt.app.user

import ai.fxt.app.AppTest
import ai.fxt.app.home.FxtConversationListActivity
import ai.fxt.app.session.UserSession
import android.os.Looper
import android.widget.CheckBox
import android.widget.TextView
import app.utils.PrefsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.backend.Backend
import stubs.backend.Store
import java.time.Duration

/** Log in by SMS code (LoginActivity on SmsVerifyActivity's send button). */
class LoginTest : AppTest() {
    private val phone = "13800000002"

    @Test
    fun smsCodeLoginStoresSessionAndOpensCompanyForm() {
        driver.start("LoginActivity")
        driver.type("edt_phone", phone)
        driver.tap("btn_sms_verify_code")
        assertTrue(driver.waitFor { driver.toast() == "验证码已发送" })
        val send = driver.view("btn_sms_verify_code") as TextView
        assertFalse(send.isEnabled)
        // During the countdown, the button shows the remaining seconds followed by " s".
        assertTrue(send.text.matches(Regex("\\d+ s")))
        // Advancing the main looper by 61 seconds lets the countdown finish, which restores the
        // enabled button and its original label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertTrue(send.isEnabled)
        assertEquals("获取验证码", send.text.toString())

        // The test logs in with the code the server issued for this phone.
        driver.type("edt_code", Backend.lastSmsCode(phone)!!)
        (driver.view("checkbox") as CheckBox).isChecked = true
        driver.tap("btn_login")
        assertTrue(driver.waitFor { driver.current is SubmitCompanyActivity })
        val user = UserSession.loadUser()!!
        assertEquals(phone, user.phoneNumber)
        val token = PrefsStore.getString(driver.app, PrefsStore.tokenKey)
        // The saved token must map to this user's id in the server's token table.
        assertEquals(user.userId, synchronized(Store) { Store.tokens[token] })
        // The default is true, so this passes only if false was actually stored.
        assertFalse(PrefsStore.getBoolean(driver.app, PrefsStore.memberKey, true))
    }

    @Test
    fun fieldChecksRunInOrderAndAWrongCodeShowsTheServerMessage() {
        driver.start("LoginActivity")
        fun login(phone: String, code: String, agreed: Boolean): String? {
            // Toasts are reset first, so driver.toast returns only what this attempt showed, or
            // null.
            ShadowToast.reset()
            driver.type("edt_phone", phone)
            driver.type("edt_code", code)
            (driver.view("checkbox") as CheckBox).isChecked = agreed
            driver.tap("btn_login")
            return driver.toast()
        }
        // Each call fills one more field, so the toast names the next check: empty phone,
        // malformed phone, empty code, then the unticked agreement.
        assertEquals("请输入手机号", login("", "", false))
        assertEquals("请输入正确的手机号", login("1380000", "", false))
        assertEquals("请输入验证码", login(phone, "", false))
        assertEquals("请勾选示例助手用户协议即可完成注册", login(phone, "123456", false))

        // the send button asks nothing for a bad phone
        ShadowToast.reset()
        driver.type("edt_phone", "1380000")
        driver.tap("btn_sms_verify_code")
        assertEquals("请输入正确的手机号", driver.toast())
        // The button stays enabled, so no countdown starts for a rejected number.
        assertTrue(driver.view("btn_sms_verify_code").isEnabled)

        driver.type("edt_phone", phone)
        driver.tap("btn_sms_verify_code")
        assertTrue(driver.waitFor { Backend.lastSmsCode(phone) != null })
        // Picks a code that cannot equal the one the server issued.
        val wrong = if (Backend.lastSmsCode(phone) == "000000") "111111" else "000000"
        login(phone, wrong, true)
        assertTrue(driver.waitFor { driver.toast() == "验证码错误" })
        assertTrue(driver.current is LoginActivity)
        assertNull(UserSession.loadUser())
    }

    @Test
    fun agreementOpensWebPageAndASkippedCompanyFormLeadsToChatHome() {
        driver.start("LoginActivity")
        driver.tap("txt_agreement")
        assertTrue(driver.current is WebViewActivity)
        assertEquals("http://legal.example/agreement.html", driver.current!!.intent.getStringExtra("url"))
        driver.back()

        // With the skip flag set, login opens the chat home instead of the company form.
        PrefsStore.putBoolean(driver.app, PrefsStore.negligibleKey, true)
        signIn(phone)
        assertTrue(driver.waitFor { driver.current is FxtConversationListActivity })
    }
}
