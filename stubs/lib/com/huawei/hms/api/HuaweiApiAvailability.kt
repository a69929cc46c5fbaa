// Stand-in for Huawei HMS (com.huawei.hms.api.HuaweiApiAvailability): HMS cannot be installed or enabled here,
// so no error is user-resolvable and there is nothing to resolve.
package com.huawei.hms.api

import android.app.Activity

class HuaweiApiAvailability private constructor() {

    fun isUserResolvableError(errorCode: Int): Boolean = false

    fun resolveError(activity: Activity, errorCode: Int, requestCode: Int) {}

    companion object {
        private val instance = HuaweiApiAvailability()

        @JvmStatic
        fun getInstance(): HuaweiApiAvailability = instance
    }
}
