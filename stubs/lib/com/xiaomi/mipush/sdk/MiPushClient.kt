// Stand-in for Xiaomi push (com.xiaomi.mipush.sdk.MiPushClient): getRegId(context) is the registration id.
package com.xiaomi.mipush.sdk

import android.content.Context

object MiPushClient {
    /** The id MiPush stored after registering this device ("mipush" prefs, "regId"); null before that. */
    @JvmStatic
    fun getRegId(context: Context): String? = context.getSharedPreferences("mipush", Context.MODE_PRIVATE).getString("regId", null)
}
