package ai.fxt.app

import ai.fxt.app.network.RestClient
import ai.fxt.app.start.AppDriver
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import android.widget.CheckBox
import com.tencent.mm.opensdk.channel.a.a as WeChatChecksum
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.Backend
import java.lang.reflect.Modifier

/** Base of the app's tests: a fresh backend stand-in and a driver that follows the app's screens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
abstract class AppTest {
    lateinit var driver: AppDriver

    @Before
    fun boot() {
        Backend.start()
        Backend.reset()
        // Each test has a new Application but the statics live on. The process-wide RestClient is a static final that
        // the JIT may fold into RestClient.get(), so it is never swapped: its fields are rebuilt on this Application.
        val fresh = RestClient()
        RestClient::class.java.declaredFields.filter { !Modifier.isStatic(it.modifiers) }
            .forEach { it.isAccessible = true; it.set(RestClient.get(), it.get(fresh)) }
        driver = AppDriver()
    }

    /** Ends the test's screens, so they leave EventBus and the IM stand-in before the next test. */
    @After
    fun close() = driver.close()

    /** Signs in through the login screen as a user does; lands on the company form or the chat home. */
    fun signIn(phone: String = "13800000001", member: Boolean = false) {
        if (member) Backend.grantMembership(phone)
        driver.start("LoginActivity")
        driver.type("edt_phone", phone)
        driver.tap("btn_sms_verify_code")
        driver.waitFor(30000) { Backend.lastSmsCode(phone) != null }
        driver.type("edt_code", Backend.lastSmsCode(phone)!!)
        (driver.view("checkbox") as CheckBox).isChecked = true
        driver.tap("btn_login")
        driver.waitFor(30000) { driver.current?.javaClass?.simpleName != "LoginActivity" }
    }

    /** Signs in, then starts the second home on its own (nothing in the app routes to it). */
    fun startHome(phone: String = "13800000001", member: Boolean = false): android.app.Activity? {
        signIn(phone, member)
        driver.close()
        return driver.start("FxtHomeActivity")
    }

    /** Makes WeChat look installed (AppUtils.isWeChatInstalled looks for its package); the opensdk finds its signature not WeChat's. */
    fun installWeChat() = shadowOf(driver.app.packageManager).installPackage(PackageInfo().apply {
        packageName = "com.tencent.mm"
        @Suppress("DEPRECATION")
        signatures = arrayOf(Signature("0102"))
    })

    /** The intent WeChat sends to the app's wxapi [activity], carrying a request's or response's bundle, as the opensdk checks it. */
    fun fromWeChat(activity: String, extras: Bundle): Intent {
        val content = "weixin://sendresp"
        val version = 0x27000D00
        return Intent().setClassName(driver.app, driver.activityClass(activity)).putExtras(extras)
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token").putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", version).putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", WeChatChecksum.a(content, version, "com.tencent.mm"))
    }
}
