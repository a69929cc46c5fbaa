/*
 * Holds one coupon's fields; every property is nullable, and only dialogNotice defaults to an
 * empty string instead of null.
 */
package ai.fxt.app.data

data class CouponInfo(var id: String? = null,
                      var price: String? = null,
                      var title: String? = null,
                      var notice: String? = null,
                      var dialogNotice: String? = "",
                      var deadTime: String? = null,
                      var status: Int? = null)
