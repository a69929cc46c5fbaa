// Stand-in for the imgsel image picker (com.yuyh.library.imgsel.ISNav): opens the system camera or
// image picker for a result. The caller reads the picked path from the result Intent: "result" as a String
// (camera) or as a String ArrayList (album).
package com.yuyh.library.imgsel

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import com.yuyh.library.imgsel.common.ImageLoader
import com.yuyh.library.imgsel.config.ISCameraConfig
import com.yuyh.library.imgsel.config.ISListConfig

class ISNav private constructor() {

    /** Draws thumbnails in the library's own list screen; the system picker draws its own. */
    private var loader: ImageLoader? = null

    fun init(loader: ImageLoader) {
        this.loader = loader
    }

    /** Camera (with its crop settings): the photo's path comes back as the String extra "result". */
    fun toCameraActivity(activity: Activity, config: ISCameraConfig, requestCode: Int) {
        activity.startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), requestCode)
    }

    /** Album: the picked paths come back as the String ArrayList extra "result". */
    fun toListActivity(activity: Activity, config: ISListConfig, requestCode: Int) {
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
        private val instance = ISNav()

        fun getInstance(): ISNav = instance
    }
}
