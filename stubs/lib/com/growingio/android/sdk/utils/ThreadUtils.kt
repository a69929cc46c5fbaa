// Stand-in for GrowingIO (com.growingio.android.sdk.utils.ThreadUtils): runs a task on the main thread.
package com.growingio.android.sdk.utils

import android.os.Handler
import android.os.Looper

object ThreadUtils {
    @JvmStatic
    fun runOnUiThread(runnable: Runnable) {
        if (Looper.myLooper() === Looper.getMainLooper()) runnable.run() else Handler(Looper.getMainLooper()).post(runnable)
    }
}
