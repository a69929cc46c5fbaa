// Stand-in for the imgsel image picker (com.yuyh.library.imgsel.config.ISListConfig): album options.
package com.yuyh.library.imgsel.config

class ISListConfig private constructor(
        val multiSelect: Boolean,
        val title: String,
        val needCrop: Boolean,
        val cropSize: IntArray
) {

    /**
     * Colours, icons and the camera cell style the library's own screen, which the system picker used here
     * doesn't have.
     */
    class Builder {
        private var multiSelect = true
        private var title = "图片"
        private var needCrop = false
        private var cropSize = intArrayOf(1, 1, 500, 500)

        fun multiSelect(multiSelect: Boolean): Builder = apply { this.multiSelect = multiSelect }

        fun backResId(backResId: Int): Builder = this

        fun statusBarColor(statusBarColor: Int): Builder = this

        fun title(title: String): Builder = apply { this.title = title }

        fun titleBgColor(titleBgColor: Int): Builder = this

        fun titleColor(titleColor: Int): Builder = this

        fun cropSize(aspectX: Int, aspectY: Int, outputX: Int, outputY: Int): Builder = apply { cropSize = intArrayOf(aspectX, aspectY, outputX, outputY) }

        fun needCrop(needCrop: Boolean): Builder = apply { this.needCrop = needCrop }

        fun needCamera(needCamera: Boolean): Builder = this

        fun build(): ISListConfig = ISListConfig(multiSelect, title, needCrop, cropSize)
    }
}
