// Stand-in for LeanCloud IM (com.avos.avoscloud.im.v2.callback.AVIMClientCallback): result of open/close.
package com.avos.avoscloud.im.v2.callback

import com.avos.avoscloud.im.v2.AVIMClient
import com.avos.avoscloud.im.v2.AVIMException

abstract class AVIMClientCallback {
    abstract fun done(client: AVIMClient?, e: AVIMException?)
}
