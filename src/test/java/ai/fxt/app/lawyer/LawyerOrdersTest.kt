/*
 * Lists the user's lawyer requests on MyReleaseOrderActivity, first empty and then with two
 * requests made straight through RestClient. Each row shows the city title, today's date, an
 * applicant count and an unread dot that opening the request clears. A request's screen shows its
 * region, its text, and either a no-applicants hint or the applicants. Calling an applicant goes
 * through a confirm dialog; it reports failure while the backend is down and success once it is
 * back, and the call is logged in the Store.
 */
package ai.fxt.app.lawyer

import ai.fxt.app.AppTest
import ai.fxt.app.network.RestClient
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.backend.Backend
import stubs.backend.Store

/** My lawyer requests (or the empty view) → one request with its applicants → call one. */
class LawyerOrdersTest : AppTest() {
    private fun row(i: Int): View = (driver.view("recycler_view") as RecyclerView).findViewHolderForAdapterPosition(i)!!.itemView

    private fun text(v: View, id: String) = (v.findViewById<View>(driver.app.resources.getIdentifier(id, "id", driver.app.packageName)) as TextView).text.toString()

    /**
     * Sends the request on the client's own observable and waits for success; errors are ignored,
     * so a failed request only shows up in the later asserts.
     */
    private fun request(provinceId: String, cityId: String, province: String, city: String) {
        var done = false
        RestClient.get().findLawyer("需求$city", "13900000009", "张三", provinceId, cityId, province, city).subscribe({ done = true }, {})
        driver.waitFor { done }
    }

    @Test
    fun listsRequestsOpensApplicantsAndCallsOne() {
        signIn()
        driver.start("MyReleaseOrderActivity")
        assertEquals(View.VISIBLE, driver.view("emptyView").visibility)
        driver.back()

        // The 杭州 request is made last and is listed first; the stub gives it no applicants and the
        // 北京 one two.
        request("1", "102", "北京市", "朝阳区")
        request("4", "401", "浙江省", "杭州市")
        driver.start("MyReleaseOrderActivity")
        assertEquals(View.GONE, driver.view("emptyView").visibility)
        val today = java.text.SimpleDateFormat("yyyy-MM-dd").format(java.util.Date())
        assertEquals(listOf("杭州市-找律师", today, "0位律师应征", "VISIBLE"), listOf(text(row(0), "txtName"), text(row(0), "txt_date"),
            text(row(0), "txt_count"), if (row(0).findViewById<View>(ai.fxt.app.R.id.read_status).visibility == View.VISIBLE) "VISIBLE" else "GONE"))
        assertEquals("2位律师应征", text(row(1), "txt_count"))

        row(0).performClick(); driver.settle()
        assertEquals("ApplicantLawyerActivity", driver.current?.javaClass?.simpleName)
        assertEquals("浙江省 杭州市", (driver.view("txt_region") as TextView).text.toString())
        assertEquals("需求杭州市", (driver.view("txt_content") as TextView).text.toString())
        assertEquals("暂无律师应征", (driver.view("txt_hint") as TextView).text.toString())
        driver.back()
        // Only the opened request loses its unread dot.
        assertEquals(View.GONE, row(0).findViewById<View>(ai.fxt.app.R.id.read_status).visibility)
        assertEquals(View.VISIBLE, row(1).findViewById<View>(ai.fxt.app.R.id.read_status).visibility)

        row(1).performClick(); driver.settle()
        // In the applicant screen, row 0 is the first applicant; call confirms its dialog after a
        // short settle.
        val lawyer = row(0)
        assertEquals(listOf("王建国", "北京正义律师事务所"), listOf(text(lawyer, "txt_name"), text(lawyer, "txt_law_firm")))
        assertEquals("应征律师", (driver.view("txt_hint") as TextView).text.toString())
        fun call() {
            lawyer.findViewById<View>(ai.fxt.app.R.id.call_lawyer).performClick(); driver.settle(300)
            (driver.dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Without the network the user is told the call failed, not that it was placed.
        Backend.stop()
        call()
        assertTrue(driver.waitFor { driver.toast() == "拨打失败，请重试" })
        Backend.start()
        call()
        assertTrue(driver.waitFor { driver.toast() == "拨打成功请等待" })
        // The stub logs each call as order id and lawyer id, here for the 北京 request.
        val order = synchronized(Store) { Store.users.values.single().lawyerOrders.first { it.req.provinceId == "1" } }
        assertEquals(listOf("${order.id} lw1"), synchronized(Store) { Store.lawyerCalls.toList() })
    }
}
