// Stand-in for Xiaomi push (com.xiaomi.mipush.sdk.PushMessageReceiver): turns the MiPush broadcasts into the
// message and command callbacks.
package com.xiaomi.mipush.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Broadcasts and extras: RECEIVE_MESSAGE with "content" (pass-through message), MESSAGE_ARRIVED
 * with "content" (notification), ERROR with "command" (a failed command).
 */
abstract class PushMessageReceiver : BroadcastReceiver() {

    open fun onReceivePassThroughMessage(context: Context, message: MiPushMessage) {}

    open fun onNotificationMessageClicked(context: Context, message: MiPushMessage) {}

    open fun onNotificationMessageArrived(context: Context, message: MiPushMessage) {}

    open fun onCommandResult(context: Context, message: MiPushCommandMessage) {}

    open fun onReceiveRegisterResult(context: Context, message: MiPushCommandMessage) {}

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "com.xiaomi.mipush.RECEIVE_MESSAGE" -> onReceivePassThroughMessage(context, MiPushMessage(intent.getStringExtra("content")))
            "com.xiaomi.mipush.MESSAGE_ARRIVED" -> onNotificationMessageArrived(context, MiPushMessage(intent.getStringExtra("content")))
            "com.xiaomi.mipush.ERROR" -> onCommandResult(context, MiPushCommandMessage(intent.getStringExtra("command")))
        }
    }
}
