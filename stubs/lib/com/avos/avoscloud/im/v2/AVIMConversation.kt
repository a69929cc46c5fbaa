// Stand-in for LeanCloud IM (com.avos.avoscloud.im.v2.AVIMConversation): the conversation a message came in.
package com.avos.avoscloud.im.v2

class AVIMConversation internal constructor(val conversationId: String)
