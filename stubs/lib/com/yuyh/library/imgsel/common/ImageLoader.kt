// Stand-in for the imgsel image picker (com.yuyh.library.imgsel.common.ImageLoader): draws a picked image.
package com.yuyh.library.imgsel.common

import android.content.Context
import android.widget.ImageView

fun interface ImageLoader {
    fun displayImage(context: Context, path: String, imageView: ImageView)
}
