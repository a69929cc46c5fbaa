// Stand-in for Xiaomi push (com.xiaomi.mipush.sdk.MiPushMessage): a pushed message; c() is its content.
package com.xiaomi.mipush.sdk

class MiPushMessage(private val content: String?) {
    fun c(): String = content ?: ""
}
