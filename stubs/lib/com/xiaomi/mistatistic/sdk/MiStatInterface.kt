// Stand-in for Xiaomi stats (com.xiaomi.mistatistic.sdk.MiStatInterface): an analytics service, records nothing.
package com.xiaomi.mistatistic.sdk

import android.app.Activity

object MiStatInterface {
    /** Counts an event (category, key). */
    @JvmStatic
    fun recordCountEvent(category: String, key: String?) {}

    /** Records a page start. */
    @JvmStatic
    fun recordPageStart(activity: Activity?, pageName: String?) {}
}
