// Stand-in for Xiaomi push (com.xiaomi.mipush.sdk.e_2, i.e. MiPushClient): n(context) is the registration id.
package com.xiaomi.mipush.sdk

import android.content.Context

object e_2 {
    /** The id MiPush stored after registering this device ("mipush" prefs, "regId"); null before that. */
    @JvmStatic
    fun n(context: Context): String? = context.getSharedPreferences("mipush", Context.MODE_PRIVATE).getString("regId", null)
}
