// Stand-in for LeanCloud IM (com.avos.avoscloud.im.v2.AVIMException): an IM failure.
package com.avos.avoscloud.im.v2

class AVIMException(message: String) : Exception(message)
