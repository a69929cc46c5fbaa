// Stand-in for Xiaomi push (com.xiaomi.mipush.sdk.MiPushCommandMessage): a command result; a() is the command.
package com.xiaomi.mipush.sdk

class MiPushCommandMessage(private val command: String?) {
    fun a(): String = command ?: ""
}
