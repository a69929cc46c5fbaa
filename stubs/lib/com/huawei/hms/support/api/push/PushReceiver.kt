// Stand-in for Huawei HMS (com.huawei.hms.support.api.push.PushReceiver): turns the HMS push broadcasts into the
// onToken / onPushMsg / onPushState / onEvent callbacks.
package com.huawei.hms.support.api.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Broadcasts and extras: REGISTRATION with "device_token" (String), RECEIVE with "msg_data"
 * (byte[]), PUSH_STATE with "push_state" (boolean), CLICK → onEvent(NOTIFICATION_OPENED).
 */
abstract class PushReceiver : BroadcastReceiver() {

    enum class Event { NOTIFICATION_OPENED, NOTIFICATION_CLICK_BTN, PLUGINRSP }

    open fun onToken(context: Context, token: String, extras: Bundle) {}

    open fun onPushMsg(context: Context, msg: ByteArray, bundle: Bundle): Boolean = false

    open fun onPushState(context: Context, pushState: Boolean) {}

    open fun onEvent(context: Context, event: Event, extras: Bundle) {}

    override fun onReceive(context: Context, intent: Intent) {
        val extras = intent.extras ?: Bundle()
        when (intent.action) {
            "com.huawei.android.push.intent.REGISTRATION" ->
                intent.getStringExtra("device_token")?.let { onToken(context, it, extras) }
            "com.huawei.android.push.intent.RECEIVE" ->
                intent.getByteArrayExtra("msg_data")?.let { onPushMsg(context, it, extras) }
            "com.huawei.intent.action.PUSH_STATE" ->
                onPushState(context, intent.getBooleanExtra("push_state", false))
            "com.huawei.android.push.intent.CLICK" ->
                onEvent(context, Event.NOTIFICATION_OPENED, extras)
        }
    }
}
