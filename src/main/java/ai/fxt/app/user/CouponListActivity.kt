/*
 * Shows the user's coupons. onCreate builds the page and asks RestClient for the coupon list, then
 * either passes a non-empty list to renderCoupons or reveals emptyView. renderCoupons inflates one
 * item_coupon row per coupon into couponListView and fills in price, title, notice and the
 * formatted deadTime. It marks rows of status 2 or 3 with an overlay icon, and a tap on any row
 * toasts that coupon's dialogNotice.
 */
package ai.fxt.app.user

import ai.fxt.app.R
import ai.fxt.app.base.BaseActivity
import ai.fxt.app.data.CouponInfo
import ai.fxt.app.network.RestClient
import ai.fxt.app.network.QuavoRiaThrowable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import kotlinx.android.synthetic.main.activity_coupon.*
import org.jetbrains.anko.toast
import app.utils.DateUtils

class CouponListActivity : BaseActivity() {

    override fun getPageName() = getString(R.string.pageNameCoupon)

    private fun renderCoupons(coupons: List<CouponInfo>) {
        // Clearing first means a repeated call replaces the rows instead of appending to them.
        couponListView.removeAllViews()
        coupons.forEach { coupon ->
            val view = LayoutInflater.from(this).inflate(R.layout.item_coupon, null, false)
            val couponPrice = view.findViewById<TextView>(R.id.couponPrice)
            val couponTitle = view.findViewById<TextView>(R.id.couponTitle)
            val couponNotice = view.findViewById<TextView>(R.id.couponNotice)
            val couponDate = view.findViewById<TextView>(R.id.couponDate)
            val couponStatus = view.findViewById<ImageView>(R.id.couponStatus)
            val lyCouponOverdue = view.findViewById<FrameLayout>(R.id.lyCouponOverdue)
            couponPrice.text = "￥${coupon.price}"
            couponTitle.text = coupon.title
            couponNotice.text = coupon.notice
            couponDate.text = "有效期：${DateUtils.formatIsoToDay(coupon.deadTime)}"
            // Only statuses 2 and 3 change the row; status 1 and any other value, such as 0 or 4,
            // reach the same enabled, overlay-hidden state.
            when (coupon.status) {
                1 -> {
                    view.isEnabled = true
                    lyCouponOverdue.visibility = View.GONE
                }
                // 2: used, 3: expired
                2, 3 -> {
                    // Both 2 and 3 disable the row and show the overlay; the nested check only
                    // picks which icon it shows.
                    view.isEnabled = false
                    lyCouponOverdue.visibility = View.VISIBLE
                    if (coupon.status == 2) {
                        couponStatus.setImageResource(R.drawable.icon_coupon_used)
                    } else {
                        couponStatus.setImageResource(R.drawable.icon_overdue)
                    }
                }
                else -> {
                    view.isEnabled = true
                    lyCouponOverdue.visibility = View.GONE
                }
            }
            view.setOnClickListener {
                // A null dialogNotice falls back to an empty toast instead of failing.
                toast(coupon.dialogNotice?:"")
            }
            couponListView.addView(view)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coupon)
        setupToolbar()
        title = "我的优惠券"

        RestClient.get().getCoupons()
                .subscribe({ couponList ->
                    if (couponList.isNotEmpty()) {
                        // Rows are only built for a non-empty list, so the empty case never
                        // touches couponListView.
                        renderCoupons(couponList)
                    } else {
                        // emptyView is only ever shown here and never hidden again.
                        emptyView.visibility = View.VISIBLE
                    }
                }, {
                    // Only QuavoRiaThrowable carries a message to show; other failures are ignored.
                    if (it is QuavoRiaThrowable) {
                        toast(it.msg)
                    }
                })
    }

}
