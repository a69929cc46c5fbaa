/*
 * A separate Retrofit contract with a single PUT whose body is typed Any, so how that body is
 * encoded is left to the converter.
 */
package ai.fxt.app.network.api

import ai.fxt.app.network.data.ReceiveEnvelope
import retrofit2.http.Body
import retrofit2.http.PUT
import rx.Observable

interface VictoryApi {

    @PUT("ai/fxt/app/user")
    fun resetPassWord(@Body body: Any): Observable<ReceiveEnvelope<Any>>
}
