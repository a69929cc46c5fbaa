// Stand-in for the imgsel image picker (com.yuyh.library.imgsel.d.a_2, i.e. ISCameraConfig): camera options.
package com.yuyh.library.imgsel.d

class a_2 private constructor(val needCrop: Boolean, val cropSize: IntArray) {

    /** Builder: a(Boolean) = needCrop, a(aspectX, aspectY, outputX, outputY) = crop size, a() = build. */
    class a_3 {
        private var needCrop = false
        private var cropSize = intArrayOf(1, 1, 500, 500)

        fun a(needCrop: Boolean): a_3 = apply { this.needCrop = needCrop }

        fun a(aspectX: Int, aspectY: Int, outputX: Int, outputY: Int): a_3 = apply { cropSize = intArrayOf(aspectX, aspectY, outputX, outputY) }

        fun a(): a_2 = a_2(needCrop, cropSize)
    }
}
