// Stand-in for the imgsel image picker (com.yuyh.library.imgsel.a_2, i.e. ISNav): opens the system camera or
// image picker for a result. The caller reads the picked path from the result Intent: "result" as a String
// (camera) or as a String ArrayList (album).
package com.yuyh.library.imgsel

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import com.yuyh.library.imgsel.c.c_2

class a_2 private constructor() {

    /** Draws thumbnails in the library's own list screen; the system picker draws its own. */
    private var loader: c_2? = null

    fun a(loader: c_2) {
        this.loader = loader
    }

    /** Camera (with its crop settings): the photo's path comes back as the String extra "result". */
    fun a(activity: Activity, config: com.yuyh.library.imgsel.d.a_2, requestCode: Int) {
        activity.startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), requestCode)
    }

    /** Album: the picked paths come back as the String ArrayList extra "result". */
    fun a(activity: Activity, config: com.yuyh.library.imgsel.d.b_2, requestCode: Int) {
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, config.multiSelect)
        if (config.needCrop) {
            intent.putExtra("crop", "true")
                    .putExtra("aspectX", config.cropSize[0]).putExtra("aspectY", config.cropSize[1])
                    .putExtra("outputX", config.cropSize[2]).putExtra("outputY", config.cropSize[3])
        }
        activity.startActivityForResult(Intent.createChooser(intent, config.title), requestCode)
    }

    companion object {
        private val instance = a_2()

        fun a(): a_2 = instance
    }
}
