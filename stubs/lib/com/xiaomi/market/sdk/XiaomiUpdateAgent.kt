// Stand-in for Xiaomi market (com.xiaomi.market.sdk.XiaomiUpdateAgent): the store's self-update check.
// There is no Xiaomi store here, so update(context) finds no update.
package com.xiaomi.market.sdk

import android.content.Context

object XiaomiUpdateAgent {
    @JvmStatic
    fun update(context: Context) {}
}
