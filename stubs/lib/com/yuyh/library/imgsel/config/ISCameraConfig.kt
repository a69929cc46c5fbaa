// Stand-in for the imgsel image picker (com.yuyh.library.imgsel.config.ISCameraConfig): camera options.
package com.yuyh.library.imgsel.config

/**
 * Builder holds crop settings, defaulting to no crop, 1:1, 500×500.
 */
class ISCameraConfig private constructor(val needCrop: Boolean, val cropSize: IntArray) {

    class Builder {
        private var needCrop = false
        private var cropSize = intArrayOf(1, 1, 500, 500)

        fun needCrop(needCrop: Boolean): Builder = apply { this.needCrop = needCrop }

        fun cropSize(aspectX: Int, aspectY: Int, outputX: Int, outputY: Int): Builder = apply { cropSize = intArrayOf(aspectX, aspectY, outputX, outputY) }

        fun build(): ISCameraConfig = ISCameraConfig(needCrop, cropSize)
    }
}
