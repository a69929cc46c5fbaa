// Stand-in for Anko (org.jetbrains.anko): alert { positiveButton / negativeButton }.show(), on android.app.AlertDialog.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

/**
 * Wraps a platform AlertDialog.Builder; each button passes the clicked dialog to its handler, and
 * show() builds and displays the dialog.
 */
fun Context.alert(message: CharSequence, title: CharSequence? = null, init: (AlertBuilder.() -> Unit)? = null): AlertBuilder {
    val builder = AlertBuilder(this)
    builder.builder.setMessage(message)
    if (title != null) builder.builder.setTitle(title)
    init?.invoke(builder)
    return builder
}

class AlertBuilder(ctx: Context) {
    val builder: AlertDialog.Builder = AlertDialog.Builder(ctx)

    fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun show(): DialogInterface = builder.show()
}
