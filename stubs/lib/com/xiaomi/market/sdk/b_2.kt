// Stand-in for Xiaomi market (com.xiaomi.market.sdk.b_2, i.e. XiaomiUpdateAgent): the store's self-update check.
// There is no Xiaomi store here, so a(context) finds no update.
package com.xiaomi.market.sdk

import android.content.Context

object b_2 {
    @JvmStatic
    fun a(context: Context) {}
}
