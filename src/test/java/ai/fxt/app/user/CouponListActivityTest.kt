/*
 * Checks the coupon list against coupons placed on the server user. With no coupons, emptyView
 * shows. With three coupons, each gets one row. A usable row shows its formatted price, title,
 * notice and day, and toasts its description when tapped. Used and expired rows are disabled and
 * show the overlay with the matching stamp.
 */
package ai.fxt.app.user

import ai.fxt.app.AppTest
import ai.fxt.app.R
import ai.fxt.app.data.CouponInfo
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.backend.Store

/** The coupon list shows each coupon; used and expired ones are greyed, stamped and not clickable. */
class CouponListActivityTest : AppTest() {

    @Test
    fun rowsShowStatusesAndUsableOnesToastTheirNotice() {
        signIn()
        driver.start("CouponListActivity")
        assertEquals(View.VISIBLE, driver.view("emptyView").visibility)
        // Leaving and restarting the screen makes it fetch the coupons added below.
        driver.back()

        val day = "2099-06-30T04:00:00.000+0000"
        synchronized(Store) {
            // The last constructor argument sets each row's state. As the assertions show, 1 is
            // usable, 2 is used and 3 is expired.
            Store.userByPhone("13800000001")!!.coupons.addAll((1..3).map { CouponInfo("c$it", "5$it", "抵用券$it", "限A公司使用", "可抵扣5${it}元", day, it) })
        }
        driver.start("CouponListActivity")
        val rows = driver.view("couponListView") as ViewGroup
        assertTrue(driver.waitFor { rows.childCount == 3 })
        assertEquals(View.GONE, driver.view("emptyView").visibility)
        fun text(row: Int, id: Int) = rows.getChildAt(row).findViewById<TextView>(id).text.toString()
        // The ISO timestamp is shown as its day only, and the price is prefixed with ￥.
        assertEquals(listOf("￥51", "抵用券1", "限A公司使用", "有效期：2099-06-30"),
            listOf(text(0, R.id.couponPrice), text(0, R.id.couponTitle), text(0, R.id.couponNotice), text(0, R.id.couponDate)))
        assertEquals(View.GONE, rows.getChildAt(0).findViewById<View>(R.id.lyCouponOverdue).visibility)
        rows.getChildAt(0).performClick()
        assertEquals("可抵扣51元", driver.toast())

        for ((row, stamp) in listOf(1 to R.drawable.icon_coupon_used, 2 to R.drawable.icon_overdue)) {
            val v = rows.getChildAt(row)
            assertFalse(v.isEnabled)
            assertEquals(View.VISIBLE, v.findViewById<View>(R.id.lyCouponOverdue).visibility)
            assertEquals(stamp, shadowOf(v.findViewById<ImageView>(R.id.couponStatus).drawable).createdFromResId)
        }
    }
}
