package ai.fxt.app.dialogview

import io.reactivex.functions.Consumer

/**
 * Failures of WeChat payment requests are swallowed, and the callback is not told.
 */
internal object WechatPayErrorHandler : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        onError(t)
    }

    fun onError(e: Throwable) {
        // Errors of the payment request are ignored.
    }
}
