package ai.fxt.app.network.data

import ai.fxt.app.data.RxBusUpdateResult
import ai.fxt.app.network.QuavoRiaThrowable

import org.greenrobot.eventbus.EventBus

import rx.Observable

data class ReceiveEnvelope<T>(val result: Result, var data: T?) {
    /**
     * Only code 0 emits data, which may still be null. Any other code becomes a QuavoRiaThrowable
     * with that code, and a null message becomes "".
     */
    fun filterWebServiceErrors(): Observable<T?> {
        if (result?.code == 0) {
            return Observable.just(data)
        } else {
            // codes 3 and 4 mean the session is no longer valid
            if (result?.code == 3 || result.code == 4) {
                // This is posted when the method is called, not on subscription, so the logout
                // event fires even if the returned error is never subscribed to.
                EventBus.getDefault().post(RxBusUpdateResult(RxBusUpdateResult.USER_LOGOUT, result.code))
            }
            return Observable.error((QuavoRiaThrowable(result.code, result.message ?: "")))
        }
    }
}
