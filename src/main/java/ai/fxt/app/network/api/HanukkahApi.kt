/*
 * A separate Retrofit contract with a single GET that returns the provinces payload inside a
 * ReceiveEnvelope.
 */
package ai.fxt.app.network.api

import ai.fxt.app.network.data.ProvincesResponse
import ai.fxt.app.network.data.ReceiveEnvelope
import retrofit2.http.GET
import rx.Observable

interface HanukkahApi {

    @GET("provinces")
    fun provinces(): Observable<ReceiveEnvelope<ProvincesResponse>>

}
