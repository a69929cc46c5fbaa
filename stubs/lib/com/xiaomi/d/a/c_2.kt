// Stand-in for Xiaomi stats (com.xiaomi.d.a.c_2, i.e. MiStatInterface): an analytics service, records nothing.
package com.xiaomi.d.a

import android.app.Activity

object c_2 {
    /** Counts an event (category, key). */
    @JvmStatic
    fun a(category: String, key: String?) {}

    /** Records a page start. */
    @JvmStatic
    fun a(activity: Activity?, pageName: String?) {}
}
