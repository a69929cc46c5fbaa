/*
 * Hides the soft keyboard from an activity or fragment context, and reads the screen width in
 * pixels.
 */
package app.info

import android.content.Context
import android.support.v4.app.Fragment
import android.view.View
import android.view.inputmethod.InputMethodManager

object KeyboardHelper {

    /**
     * Hides the soft keyboard of the window that holds view.
     */
    fun hideKeyboard(context: Context, view: View) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun hideKeyboard(fragment: Fragment, view: View) {
        // A fragment with no context, such as one not attached, does nothing.
        fragment.context?.let { hideKeyboard(it, view) }
    }

    fun getScreenWidth(context: Context): Int {
        return context.resources.displayMetrics.widthPixels
    }
}
