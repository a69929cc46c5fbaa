package image

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.support.v4.widget.NestedScrollView

object ScreenshotUtils {

    /**
     * Draws the whole content of the scroll view, also the part scrolled out of sight, on a
     * background of the given colour (white when null). Returns null while nothing is laid out.
     */
    fun captureScrollView(scrollView: NestedScrollView, backgroundColor: Int?): Bitmap? {
        val content = scrollView.getChildAt(0) ?: return null
        if (content.width <= 0 || content.height <= 0) {
            return null
        }
        val bitmap = Bitmap.createBitmap(content.width, content.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(backgroundColor ?: Color.WHITE)
        content.draw(canvas)
        return bitmap
    }
}
