/*
 * Bundles user info, a token, a membership flag defaulting to false, and a read-only optional
 * sales promotion.
 */
package ai.fxt.app.network.data

import ai.fxt.app.data.SalesPromotion
import ai.fxt.app.data.UserInfo

data class UserInfoResponse(
        var userInfo: UserInfo? = null,
        var token: String? = null,
        var isMember: Boolean = false,
        val promotion: SalesPromotion? = null)
