/*
 * Holds a token and its base URL, both null by default.
 */
package ai.fxt.app.network.data

data class QiNiuTokenResponse(
    //token
    var token: String? = null,
    //baseUrl
    var baseUrl: String? = null
)
