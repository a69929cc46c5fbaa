// Stand-in for GrowingIO (com.growingio.android.sdk.agent.VdsAgent): an analytics agent; it tracks nothing and
// shows the toasts handed to it.
package com.growingio.android.sdk.agent

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Toast

object VdsAgent {
    @JvmStatic
    fun onClick(listener: Any?, view: View?) {}

    @JvmStatic
    fun onNewIntent(activity: Activity?, intent: Intent?) {}

    @JvmStatic
    fun showToast(toast: Toast) {
        toast.show()
    }
}
