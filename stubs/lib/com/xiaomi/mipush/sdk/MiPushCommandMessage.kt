// Stand-in for Xiaomi push (com.xiaomi.mipush.sdk.MiPushCommandMessage): a command result.
package com.xiaomi.mipush.sdk

class MiPushCommandMessage(private val command: String?) {
    fun getCommand(): String = command ?: ""
}
