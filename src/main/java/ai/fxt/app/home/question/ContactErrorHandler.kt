package ai.fxt.app.home.question

import ai.fxt.app.network.QuavoRiaThrowable

import io.reactivex.functions.Consumer

/**
 * Only QuavoRiaThrowable errors are shown. Any other error is dropped silently.
 */
object ContactErrorHandler : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        handleError(throwable)
    }

    private fun handleError(throwable: Throwable) {
        if (throwable is QuavoRiaThrowable) {
            throwable.showError()
        }
    }
}
