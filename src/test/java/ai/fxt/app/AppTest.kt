package ai.fxt.app

import ai.fxt.app.start.AppDriver
import android.widget.CheckBox
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.Backend

/** Base of the app's tests: a fresh backend stand-in and a driver that follows the app's screens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
abstract class AppTest {
    lateinit var driver: AppDriver

    @Before
    fun boot() {
        Backend.start()
        Backend.reset()
        driver = AppDriver()
    }

    /** Signs in through the login screen as a user does; lands on the company form or the chat home. */
    fun signIn(phone: String = "13800000001", member: Boolean = false) {
        if (member) Backend.grantMembership(phone)
        driver.start("LoginActivity")
        driver.type("edt_phone", phone)
        driver.tap("btn_sms_verify_code")
        driver.waitFor { Backend.lastSmsCode(phone) != null }
        driver.type("edt_code", Backend.lastSmsCode(phone)!!)
        (driver.view("checkbox") as CheckBox).isChecked = true
        driver.tap("btn_login")
        driver.waitFor { driver.current?.javaClass?.simpleName != "LoginActivity" }
    }
}
