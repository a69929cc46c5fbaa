/*
 * Holds a share code, a QR code URL and a discount defaulting to 0.0.
 */
package ai.fxt.app.network.data

data class ShareCodeResponse(var shareCode: String? = null,
                             var discount: Double? = 0.0,
                             var qrcodeUrl: String? = null)
