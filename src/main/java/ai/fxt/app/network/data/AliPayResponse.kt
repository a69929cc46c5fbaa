/*
 * The payload of the Alipay purchase calls, holding a single non-null orderInfo string.
 */
package ai.fxt.app.network.data

data class AliPayResponse(var orderInfo: String)
