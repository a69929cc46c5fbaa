/*
 * Maps a result code to a Single: zero emits true, others error.
 */
package ai.fxt.app.network.data

import ai.fxt.app.network.QuavoRiaThrowable
import io.reactivex.Single

data class ReceiveResultEnvelope(val result: Result) {

    /**
     * A null message becomes an empty string.
     */
    fun filterWebServiceErrors(): Single<Boolean> = if (result.code == 0) Single.just(true)
    else Single.error(QuavoRiaThrowable(result.code, result.message ?: ""))
}
