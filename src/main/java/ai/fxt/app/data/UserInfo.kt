/*
 * User profile record; every field is nullable and defaults to null except discount, which
 * defaults to 0, and money is held as a String.
 */
package ai.fxt.app.data

data class UserInfo(
    var userId: String? = null,
    var avatarUrl : String?=null,
    var realName : String?=null,
    var phoneNumber : String?=null,
    var membershipEndDate: String? = null,
    var membershipStartDate: String? = null,
    var companyName: String? = null,
    var shareCode: String? = null,
    var discount: Int? = 0,
    var money: String? = null,
    var openId: String? = null,
    var qrcodeUrl: String? = null,
    var coupon: Boolean? = null,
    var companyId: String? = null
)
