// Stand-in for ShareSDK (cn.sharesdk.framework.Platform): a share target. There is no WeChat client or network
// here, so share() delivers nothing and, with no action listener set, reports nothing.
package cn.sharesdk.framework

import android.graphics.Bitmap

class Platform internal constructor(val name: String) {

    class ShareParams {
        var shareType = 0
        var title: String? = null
        var text: String? = null
        var url: String? = null
        private var imageData: Bitmap? = null

        fun setImageData(imageData: Bitmap?) {
            this.imageData = imageData
        }
    }

    fun share(params: ShareParams) {}

    companion object {
        const val SHARE_IMAGE = 2
        const val SHARE_WEBPAGE = 4
    }
}
