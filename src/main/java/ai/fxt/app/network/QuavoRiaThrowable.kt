package ai.fxt.app.network

import ai.fxt.app.base.App
import org.jetbrains.anko.toast

/**
 * A non-zero result code from the server, with its message.
 */
class QuavoRiaThrowable(val code: Int, val msg: String) : Throwable(msg) {

    fun showError() {
        App.instance().toast(msg)
    }
}
