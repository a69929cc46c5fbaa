/*
 * Drives the second home screen through the shared test driver against a stubbed backend. The
 * backend's in-memory Store is read and edited under its own lock, since the app's background
 * calls also touch it. The first test walks the first-run mask, the pager and tabs kept in step,
 * the drawer header's user fields and each drawer entry from coupons to logout. The second
 * recreates the home outside the driver and checks that its restored pages survive and that
 * destroying it closes the chat page's Realm without a background failure reaching the thread. The
 * third sends a chat message as a non-member, then again after the server has forgotten every
 * token.
 */
package ai.fxt.app.home

import ai.fxt.app.AppTest
import ai.fxt.app.data.CouponInfo
import ai.fxt.app.database.model.ChatMessage
import ai.fxt.app.session.UserSession
import ai.fxt.app.user.BuyProductActivity
import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.support.design.widget.NavigationView
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.info.AppInfo
import app.utils.PrefsStore
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.backend.Backend
import stubs.backend.Store

/** The second home's pages and tabs, mask, drawer and session events. */
class FxtHomeActivityTest : AppTest() {
    private val phone = "13800000001"
    /**
     * Fetches the Store's user for this phone under the Store lock; callers that change fields
     * take the lock again around the whole edit.
     */
    private fun user() = synchronized(Store) { Store.userFor(phone) }
    private fun screen() = driver.current?.javaClass?.simpleName
    private fun alert() = driver.dialog() as AlertDialog
    /**
     * Presses the positive button of the dialog on screen and lets queued work finish before the
     * next step.
     */
    private fun ok() { alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); driver.settle() }
    /**
     * Resolves the id by name at run time and searches only the drawer's first header view.
     */
    private fun header(id: String): TextView = (driver.view("nav_view") as NavigationView).getHeaderView(0)
        .findViewById(driver.app.resources.getIdentifier(id, "id", driver.app.packageName))
    private fun tapHeader(id: String) { header(id).performClick(); driver.settle() }
    /** The home's own mask: the chat page's layout has one of the same id. */
    private fun mask() = (driver.view("view_pager").parent.parent as ViewGroup).let { it.getChildAt(it.childCount - 1) }
    /**
     * Gives the user a coupon record with status 2 before signing in and opening the home; the
     * concrete activity type is returned so its fragment fields can be read.
     */
    private fun start(): FxtHomeActivity {
        synchronized(Store) { user().coupons.add(CouponInfo(status = 2)) }
        return startHome(phone) as FxtHomeActivity
    }

    @Test
    fun pagesMaskAndDrawer() {
        // Membership is granted before start so the header has a VIP end date to show.
        Backend.grantMembership(phone)
        synchronized(Store) { user().apply { realName = "张三"; companyName = "某某公司" } }
        val home = start()
        // A first visit shows the mask; clicking it hides the mask and stores SHOWMASK as true in
        // the preferences.
        assertEquals(View.VISIBLE, mask().visibility)
        mask().performClick()
        assertEquals(View.GONE, mask().visibility)
        assertTrue(PrefsStore.getBoolean(driver.app, "SHOWMASK", false))

        val pager = driver.view("view_pager") as ViewPager
        val tabs = driver.view("tabLayout") as TabLayout
        // Selecting a tab moves the pager, and setting the pager moves the tab back, so the link
        // is checked in both directions; the 300 ms settle lets the page switch finish before the
        // question fragment's visibility is read.
        tabs.getTabAt(1)!!.select()
        driver.settle(300)
        assertTrue(pager.currentItem == 1 && home.questionFragment!!.isVisible)
        pager.currentItem = 0
        assertEquals(0, tabs.selectedTabPosition)

        // A fresh user has no balance, so the money line reads 0.00元 with two decimals.
        assertEquals(listOf("张三", "某某公司", "0.00元"), listOf("txtName", "txtCompany", "txtMoney").map { header(it).text.toString() })
        assertTrue(header("txtVersion").text.endsWith("V" + AppInfo.getVersionName(driver.app)))
        assertTrue(header("txtEndDate").text.startsWith("VIP有效期至：20"))

        tapHeader("txtDrawerCoupon")
        assertEquals("CouponListActivity", screen())
        driver.back()
        tapHeader("txtDrawerContact")
        // Without WeChat installed, contact only shows this dialog; installWeChat lets the share
        // and wallet entries reach WeChat afterwards.
        assertEquals("未安装微信，下载安装微信app后即可联系客服", shadowOf(alert()).message)
        alert().dismiss()
        installWeChat()
        tapHeader("txtDrawerShare")
        // Share opens a dialog fragment tagged df on the home.
        assertTrue(home.supportFragmentManager.findFragmentByTag("df")!!.isAdded)

        // Withdrawal needs a bound WeChat: unbound users are offered WeChat's authorization.
        tapHeader("txtDrawerWallet")
        assertEquals("提现将绑定微信钱包，然后将全部提现金额打到你的微信钱包中", shadowOf(alert()).message)
        ok()
        // Confirming sends WeChat's auth request with the userinfo scope, read from the intent
        // started for the WeChat package.
        assertEquals("snsapi_userinfo", driver.started.single { it.component?.packageName == "com.tencent.mm" }.getStringExtra("_wxapi_sendauth_req_scope"))
        // With an openId bound and a balance of 20, the round trip through the coupon list returns
        // to the home before the wallet is tapped again.
        synchronized(Store) { user().apply { openId = "wx-open-1"; money = 20.0 } }
        tapHeader("txtDrawerCoupon")
        driver.back()
        tapHeader("txtDrawerWallet")
        assertEquals("已提现到你的微信钱包中，请注意查收", shadowOf(alert()).message)
        ok()
        // The stub logs each withdrawal as phone and amount; the header is awaited until the
        // reloaded balance is back to 0.00元, and a third tap on an empty wallet only shows a
        // toast.
        assertEquals(listOf("$phone 20.0"), synchronized(Store) { Store.withdrawals.toList() })
        assertTrue(driver.waitFor { header("txtMoney").text.toString() == "0.00元" })
        tapHeader("txtDrawerWallet")
        assertEquals("钱包余额为0元", driver.toast())

        // Invite needs the storage permissions; the first tap, made without them, shows the denial
        // toast and stays on the home.
        tapHeader("txtDrawerInvite")
        assertTrue(driver.toast()!!.contains("权限拒绝"))
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        tapHeader("txtDrawerInvite")
        assertEquals("SharedCouponActivity", screen())
        driver.back()

        // After confirming, logout returns to the login screen and clears the saved user, the
        // stored token and every token the Store holds.
        tapHeader("txtDrawerLogout")
        ok()
        assertTrue(driver.waitFor { screen() == "LoginActivity" })
        assertNull(UserSession.loadUser())
        assertEquals("", PrefsStore.getString(driver.app, PrefsStore.tokenKey))
        assertTrue(synchronized(Store) { Store.tokens.isEmpty() })
    }

    @Test
    fun recreatedHomeKeepsItsRestoredPagesAndReleasesTheirRealm() {
        // Signs in, closes the driver's activity and builds the home directly, so that its
        // controller can recreate it and later destroy it.
        signIn(phone)
        driver.close()
        val controller = Robolectric.buildActivity(FxtHomeActivity::class.java).setup()
        driver.settle()
        // recreate destroys the activity and builds a new one from saved state, so the fragments
        // read here are the restored ones, added to the new activity.
        val home = controller.recreate().get()
        driver.settle()
        val chat = home.conversationFragment!!
        assertTrue(chat.isAdded && home.questionFragment!!.isAdded)
        // A history pull that fails once the page has left its activity is dropped quietly (RxJava hands a
        // callback's crash to the thread's uncaught-exception handler, the app's end on a device).
        val crashes = ArrayList<Throwable>()
        // Swaps in a collecting uncaught-exception handler so an error from the history pull is
        // recorded rather than ending the test.
        val handler = Thread.currentThread().uncaughtExceptionHandler
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes.add(e) }
        // With the backend down, refreshChatHistory fails; the one-second sleep gives that failure
        // time to arrive while the page is being torn down.
        Backend.stop()
        chat.refreshChatHistory()
        Thread.sleep(1000)
        controller.pause().stop().destroy()
        driver.settle()
        // The previous handler and the backend are restored before asserting, so a failed
        // assertion leaves neither changed for later tests.
        Thread.currentThread().uncaughtExceptionHandler = handler
        Backend.start()
        assertEquals(listOf<Throwable>(), crashes)
        // Querying a closed Realm throws IllegalStateException, which shows that the page released
        // its Realm on destroy.
        assertThrows(IllegalStateException::class.java) { chat.realm.where(ChatMessage::class.java) }
    }

    @Test
    fun memberOnlyCallOffersPurchaseAndLostSessionLogsOut() {
        // Started without membership, sending a message brings up the purchase dialog, and
        // confirming it opens the buy screen with from set to FROM_HOME.
        start()
        driver.type("edt_message", "你好")
        driver.tap("sendMessage")
        assertEquals("尚未购买365服务", shadowOf(alert()).message)
        ok()
        assertEquals(BuyProductActivity.FROM_HOME, driver.current!!.intent.getStringExtra("from"))
        driver.back()

        // Clearing every token in the Store makes the next send fail its session check, which logs
        // out: the app returns to login with a toast and no saved user.
        synchronized(Store) { Store.tokens.clear() }
        driver.type("edt_message", "你好")
        driver.tap("sendMessage")
        assertTrue(driver.waitFor { screen() == "LoginActivity" })
        assertTrue(ShadowToast.showedToast("请重新登录"))
        assertNull(UserSession.loadUser())
    }
}
