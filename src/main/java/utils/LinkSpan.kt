package utils

import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

/**
 * A link whose click goes to the listener of the TextView's LinkClickMovementMethod.
 */
class LinkSpan(val url: String) : ClickableSpan() {

    override fun onClick(widget: View) {
        val method = (widget as? TextView)?.movementMethod
        if (method is LinkClickMovementMethod) {
            method.listener.onLinkClick(url)
        }
    }
}
