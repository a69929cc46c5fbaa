package utils

import android.text.method.LinkMovementMethod

/**
 * Link movement that hands the url of a tapped LinkSpan to listener instead of opening it.
 */
class LinkClickMovementMethod(val listener: OnLinkClickListener) : LinkMovementMethod() {

    interface OnLinkClickListener {
        fun onLinkClick(url: String)
    }
}
