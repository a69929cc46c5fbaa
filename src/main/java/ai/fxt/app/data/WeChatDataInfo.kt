/*
 * Mutable holder for an access token and openid, both null by default.
 */
package ai.fxt.app.data

data class WeChatDataInfo (
    var access_token: String? = null,
    var openid: String? = null
)
