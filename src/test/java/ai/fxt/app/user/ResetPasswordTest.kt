/*
 * Tests the password reset screen, which requests an SMS code and then submits the phone, the new
 * password and the code. A correct code stores the password in the Store and closes the screen.
 * Missing fields are reported one at a time, in the order phone, password, code. A wrong code
 * shows the server's message, keeps the screen open and stores nothing.
 */
package ai.fxt.app.user

import ai.fxt.app.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import stubs.backend.Backend
import stubs.backend.Store

/** Reset the password with an SMS code. */
class ResetPasswordTest : AppTest() {
    private val phone = "13800000003"

    /**
     * Requests a code for the test phone, waits for the sent toast, and returns the code the
     * server issued.
     */
    private fun sendCode(): String {
        driver.type("edt_phone", phone)
        driver.tap("btn_sms_verify_code")
        assertTrue(driver.waitFor { driver.toast() == "验证码已发送" })
        return Backend.lastSmsCode(phone)!!
    }

    @Test
    fun resetWithSmsCodeSetsPasswordAndCloses() {
        val screen = driver.start("ResetPasswordActivity")!!
        val code = sendCode()
        driver.type("edt_pwd", "secret-1")
        // The SMS code is typed into the field with id edt_invite_code.
        driver.type("edt_invite_code", code)
        driver.tap("btn_confirm")
        assertTrue(driver.waitFor { driver.toast() == "设置成功" })
        assertTrue(screen.isFinishing)
        assertEquals("secret-1", synchronized(Store) { Store.passwords[phone] })
    }

    @Test
    fun checksPhonePasswordCodeInOrderAndShowsTheServerMessage() {
        val screen = driver.start("ResetPasswordActivity")!!
        fun submit(phone: String, pwd: String, code: String): String? {
            ShadowToast.reset()
            driver.type("edt_phone", phone)
            driver.type("edt_pwd", pwd)
            driver.type("edt_invite_code", code)
            driver.tap("btn_confirm")
            return driver.toast()
        }
        assertEquals("请输入手机号", submit("", "", ""))
        assertEquals("请输入新密码", submit(phone, "", ""))
        assertEquals("请输入验证码", submit(phone, "secret-1", ""))

        val code = sendCode()
        // Picks a value that cannot equal the issued code.
        submit(phone, "secret-1", if (code == "000000") "111111" else "000000")
        assertTrue(driver.waitFor { driver.toast() == "验证码错误" })
        assertFalse(screen.isFinishing)
        // The rejected attempt leaves no password stored.
        assertNull(synchronized(Store) { Store.passwords[phone] })
    }
}
