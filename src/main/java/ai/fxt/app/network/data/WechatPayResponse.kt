package ai.fxt.app.network.data

/**
 * The fields of a WeChat PayReq, signed by the server.
 */
data class WechatPayResponse(
    var appId: String? = null,
    var partnerId: String? = null,
    var prepayId: String? = null,
    var packageInfo: String? = null,
    var nonceStr: String? = null,
    var timestamp: String? = null,
    var sign: String? = null
)
