// Stand-in for LeanCloud IM (com.avos.avoscloud.im.v2.AVIMMessageManager): holds the default message handler.
package com.avos.avoscloud.im.v2

object AVIMMessageManager {
    @Volatile
    private var defaultHandler: AVIMMessageHandler? = null

    @JvmStatic
    fun registerDefaultMessageHandler(handler: AVIMMessageHandler) {
        defaultHandler = handler
    }

    internal fun dispatch(message: AVIMMessage, conversation: AVIMConversation, client: AVIMClient) {
        defaultHandler?.onMessage(message, conversation, client)
    }
}
