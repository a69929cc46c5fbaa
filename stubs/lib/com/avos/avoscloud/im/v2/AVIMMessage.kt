// Stand-in for LeanCloud IM (com.avos.avoscloud.im.v2.AVIMMessage): base class of a message.
package com.avos.avoscloud.im.v2

open class AVIMMessage
