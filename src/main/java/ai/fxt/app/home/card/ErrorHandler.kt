/*
 * Passes any Throwable to handleError, which only shows QuavoRiaThrowable errors through showError
 * and ignores every other type.
 */
package ai.fxt.app.home.card

import ai.fxt.app.network.QuavoRiaThrowable
import io.reactivex.functions.Consumer

object ErrorHandler : Consumer<Throwable> {

    @Throws(Exception::class)
    override fun accept(e: Throwable) {
        handleError(e)
    }

    fun handleError(e: Throwable) {
        if (e is QuavoRiaThrowable) {
            e.showError()
        }
    }
}
