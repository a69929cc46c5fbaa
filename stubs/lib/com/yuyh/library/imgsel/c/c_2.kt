// Stand-in for the imgsel image picker (com.yuyh.library.imgsel.c.c_2, i.e. ImageLoader): draws a picked image.
package com.yuyh.library.imgsel.c

import android.content.Context
import android.widget.ImageView

fun interface c_2 {
    fun a(context: Context, path: String, imageView: ImageView)
}
