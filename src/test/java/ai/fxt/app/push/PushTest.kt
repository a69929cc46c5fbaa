/*
 * Drives the push integrations with broadcasts and direct receiver calls, then checks what they
 * leave behind. A Huawei registration broadcast must store the device token on the signed-in
 * user's server record. Pass-through payloads and every MiPush callback must be logged, and a push
 * deep link must land on the conversation list. The assertions read Robolectric's ShadowLog by
 * tag, so the log tags and the exact message texts are part of what is tested.
 */
package ai.fxt.app.push

import ai.fxt.app.AppTest
import ai.fxt.app.home.FxtConversationListActivity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import stubs.backend.Store

/** Huawei token to the server, push receivers' logs, push deep link to the chat home. */
class PushTest : AppTest() {
    private val phone = "13800000023"
    /**
     * Returns only the message texts logged under one tag, in the order they were logged.
     */
    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun huaweiTokenIsStoredForTheUserAndPassThroughIsDecoded() {
        signIn(phone, member = true)
        driver.app.sendBroadcast(Intent("com.huawei.android.push.intent.REGISTRATION").putExtra("device_token", "hw-token-1"))
        // The Store is read under its lock because the app may write it while the test reads.
        // waitFor polls until the broadcast's handling has reached the server record.
        assertTrue(driver.waitFor { synchronized(Store) { Store.userByPhone(phone)!!.huaweiDeviceToken } == "hw-token-1" })
        // Only the Huawei field may change; the Xiaomi registration id must stay null.
        assertNull(synchronized(Store) { Store.userByPhone(phone)!!.miRegistrationId })

        driver.app.sendBroadcast(Intent("com.huawei.android.push.intent.RECEIVE").putExtra("msg_data", "你好".toByteArray()))
        driver.settle(200)
        assertTrue(logs("HUAWEI").contains("收到PUSH透传消息,消息内容为:你好"))
        // The return value of onPushMsg is checked on a fresh receiver, apart from the broadcast
        // path.
        assertFalse(HuaweiPushRevicer().onPushMsg(driver.app, "x".toByteArray(), Bundle()))
    }

    @Test
    fun xiaomiReceiverLogsEachCallback() {
        driver.app.sendBroadcast(Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").putExtra("content", "m1"))
        driver.app.sendBroadcast(Intent("com.xiaomi.mipush.MESSAGE_ARRIVED").putExtra("content", "m2"))
        driver.app.sendBroadcast(Intent("com.xiaomi.mipush.ERROR").putExtra("command", "register"))
        val r = DemoMessageReceiver()
        r.onNotificationMessageClicked(driver.app, MiPushMessage("m3"))
        r.onReceiveRegisterResult(driver.app, MiPushCommandMessage("set-alias"))
        driver.settle(200)
        // The expected order differs from the order of the calls above. The two direct receiver
        // calls log at once, and the three broadcasts are delivered later, when settle runs the
        // looper. Each callback logs its name and then its payload.
        assertEquals(listOf("onNotificationMessageClicked", "m3", "onCommandResult", "set-alias",
            "onReceivePassThroughMessage", "m1", "onNotificationMessageArrived", "m2", "onCommandResult", "register"), logs("MiPush"))
    }

    @Test
    fun pushLinkOpensChatHome() {
        signIn(phone, member = true)
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("fxt://push?articleId=42&from=mi"))
        link.component = link.resolveActivity(driver.app.packageManager)
        driver.start(link)
        assertTrue(driver.waitFor { driver.current is FxtConversationListActivity })
        // Each query parameter is logged as its own key=value entry under the MiPush tag.
        assertTrue(logs("MiPush").containsAll(listOf("articleId=42", "from=mi")))
    }
}
