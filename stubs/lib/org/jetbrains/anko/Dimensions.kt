// Stand-in for Anko (org.jetbrains.anko): dip, the dp-to-pixel helper the app calls.
package org.jetbrains.anko

import android.content.Context

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()
