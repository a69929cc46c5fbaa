/*
 * Delivers WeChat pay, share, auth and message-request bundles to the wxapi screens. It then
 * checks the toast shown, whether another screen is current afterwards, and which
 * RxBusUpdateResult types reach the default EventBus. An anonymous subscriber is registered before
 * each test and unregistered after it. It appends each updateType to a shared list, which answer
 * clears before every delivery.
 */
package ai.fxt.app.wxapi

import ai.fxt.app.AppTest
import ai.fxt.app.data.RxBusUpdateResult
import ai.fxt.app.user.LoginActivity
import android.os.Bundle
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** WeChat's answers reach the wxapi screens, which toast, post the result and finish. */
class WXEntryActivityTest : AppTest() {
    private val events = ArrayList<Any>()
    private val listener = object {
        @Subscribe
        fun on(e: RxBusUpdateResult) { events.add(e.updateType) }
    }

    @Before
    fun listen() = EventBus.getDefault().register(listener)

    @After
    fun stop() = EventBus.getDefault().unregister(listener)

    /** Delivers [bundle] from WeChat to [screen] and returns the toast it showed and whether it finished. */
    private fun answer(screen: String, bundle: (Bundle) -> Unit): Pair<String?, Boolean> {
        events.clear()
        ShadowToast.reset()
        driver.start(fromWeChat(screen, Bundle().also(bundle)))
        // The Boolean is true when the current activity's simple name differs from screen, and
        // also when no activity is current at all.
        return driver.toast() to (driver.current?.javaClass?.simpleName != screen)
    }

    @Test
    fun payAnswerPostsSuccessOnlyForCodeZero() {
        WXPayUtil.wxapi = WXAPIFactory.createWXAPI(driver.app, "wxfxtstandin")
        assertEquals("支付成功" to true, answer("WXPayEntryActivity", PayResp().apply { errCode = 0 }::toBundle))
        assertEquals(listOf(RxBusUpdateResult.PAY_SUCCESS), events)
        assertEquals("支付失败，请重试" to true, answer("WXPayEntryActivity", PayResp().apply { errCode = -2 }::toBundle))
        assertEquals(listOf(RxBusUpdateResult.PAY_FAILED), events)
    }

    @Test
    fun shareAnswerToastsEachCodeAndSuccessClosesTheShareScreen() {
        val share = driver.start("SharedRiskActivity", mapOf("info" to "{\"shareCode\":\"ABC234\",\"discount\":20.0}"))!!
        val texts = mapOf(-2 to "分享取消", -4 to "分享被拒绝", -3 to "未知错误", 0 to "分享成功")
        for ((code, text) in texts) {
            assertEquals(text to true, answer("WXEntryActivity", SendMessageToWX.Resp().apply { errCode = code }::toBundle))
            // mapOf keeps insertion order, so code 0 comes last and the share screen must still be
            // open after each earlier code.
            assertEquals(code == 0, share.isFinishing)
        }
        // answer clears events on each delivery, so this list holds only what the final code 0
        // answer posted.
        assertEquals(listOf(RxBusUpdateResult.SHARESUCCESS), events)

        // An auth answer with code 0 shows no toast and posts nothing, yet its screen still
        // closes.
        assertEquals(null to true, answer("WXEntryActivity", SendAuth.Resp().apply { errCode = 0; code = "c" }::toBundle))
        assertTrue(events.isEmpty())
        // WeChat asking for a message brings up the app's launcher, which routes to login.
        driver.start(fromWeChat("WXEntryActivity", Bundle().also(GetMessageFromWX.Req()::toBundle)))
        assertTrue(driver.current is LoginActivity)
    }
}
