package ai.fxt.app.network.data

import ai.fxt.app.data.CouponInfo

/**
 * 优惠券列表
 */
data class CouponListResponse(
    //优惠券列表
    var coupons: List<CouponInfo>? = null
)
