// Stand-in for LeanCloud IM (com.avos.avoscloud.im.v2.AVIMMessageHandler): receives incoming messages.
package com.avos.avoscloud.im.v2

open class AVIMMessageHandler {
    open fun onMessage(message: AVIMMessage?, conversation: AVIMConversation?, client: AVIMClient?) {}

    open fun onMessageReceipt(message: AVIMMessage?, conversation: AVIMConversation?, client: AVIMClient?) {}
}
