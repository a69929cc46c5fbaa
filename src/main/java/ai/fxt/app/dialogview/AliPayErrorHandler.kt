package ai.fxt.app.dialogview

import io.reactivex.functions.Consumer

/**
 * Failures of Alipay order requests are swallowed, and the callback is not told.
 */
internal object AliPayErrorHandler : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        onError(t)
    }

    fun onError(e: Throwable) {
        // Errors of the payment request are ignored.
    }
}
