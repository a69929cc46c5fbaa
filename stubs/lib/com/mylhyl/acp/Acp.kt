// Stand-in for Acp (com.mylhyl.acp.Acp): checks the asked permissions with the Android permission API and reports
// granted or the denied ones. It shows no system prompt (that needs an activity-result flow it doesn't have).
package com.mylhyl.acp

import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.content.ContextCompat

class Acp private constructor(private val context: Context) {

    fun request(options: AcpOptions, listener: AcpListener) {
        val denied = options.permissions.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        if (denied.isEmpty()) listener.onGranted() else listener.onDenied(denied.toMutableList())
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context): Acp = Acp(context.applicationContext ?: context)
    }
}
