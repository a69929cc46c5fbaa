// Stand-in for Xiaomi push (com.xiaomi.mipush.sdk.MiPushMessage): a pushed message.
package com.xiaomi.mipush.sdk

class MiPushMessage(private val content: String?) {
    fun getContent(): String = content ?: ""
}
