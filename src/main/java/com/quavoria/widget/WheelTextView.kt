/*
 * Overrides setTextSize(Float) to treat the size as sp and write the pixel size straight to the
 * paint. It redraws only when that size changed and a layout already exists. It calls invalidate
 * alone, without a new layout pass.
 */
package com.quavoria.widget

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue
import android.widget.TextView

class WheelTextView(context: Context) : TextView(context) {

    override fun setTextSize(size: Float) {
        val c = context
        val r: Resources = if (c == null) Resources.getSystem() else c.resources
        // For example, 16sp at a scaled density of 2 gives 32px.
        val scaledSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, r.displayMetrics)
        if (scaledSize != paint.textSize) {
            paint.textSize = scaledSize
            val layout = getLayout()
            if (layout != null) {
                invalidate()
            }
        }
    }
}
