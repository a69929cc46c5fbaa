// Stand-in for the imgsel image picker (com.yuyh.library.imgsel.d.b_2, i.e. ISListConfig): album options.
package com.yuyh.library.imgsel.d

class b_2 private constructor(
        val multiSelect: Boolean,
        val title: String,
        val needCrop: Boolean,
        val cropSize: IntArray
) {

    /**
     * Builder: b(Boolean) = multiSelect, b(Int) = back icon, a(Int) = status bar colour, a(String) =
     * title, d(Int) = title background, c(Int) = title colour, a(Int×4) = crop size, a(Boolean) =
     * needCrop, c(Boolean) = needCamera, a() = build. Colours and icons style the library's own
     * screen, which the system picker used here doesn't have.
     */
    class a_2 {
        private var multiSelect = true
        private var title = "图片"
        private var needCrop = false
        private var cropSize = intArrayOf(1, 1, 500, 500)

        fun b(multiSelect: Boolean): a_2 = apply { this.multiSelect = multiSelect }

        fun b(backResId: Int): a_2 = this

        fun a(statusBarColor: Int): a_2 = this

        fun a(title: String): a_2 = apply { this.title = title }

        fun d(titleBgColor: Int): a_2 = this

        fun c(titleColor: Int): a_2 = this

        fun a(aspectX: Int, aspectY: Int, outputX: Int, outputY: Int): a_2 = apply { cropSize = intArrayOf(aspectX, aspectY, outputX, outputY) }

        fun a(needCrop: Boolean): a_2 = apply { this.needCrop = needCrop }

        fun c(needCamera: Boolean): a_2 = this

        fun a(): b_2 = b_2(multiSelect, title, needCrop, cropSize)
    }
}
