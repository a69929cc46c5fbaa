// Stand-in for LeanCloud IM (com.avos.avoscloud.im.v2.messages.AVIMTextMessage): a text message.
package com.avos.avoscloud.im.v2.messages

import com.avos.avoscloud.im.v2.AVIMMessage

class AVIMTextMessage : AVIMMessage() {
    var text: String? = null
}
