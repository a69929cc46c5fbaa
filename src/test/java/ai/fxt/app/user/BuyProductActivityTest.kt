/*
 * Exercises the membership purchase screen against the server Store, step by step. The steps cover
 * the company typeahead, share-code discount pricing, the dialog shown when WeChat is missing,
 * order creation, and how a WeChat or Alipay answer routes the user. Each step checks the UI
 * (price text, toast, button state, current activity) as well as the order or user record, which
 * is read under the Store lock. RegisterActivity uses the same view ids, so its tests add only the
 * invite-code path and logout on back.
 */
package ai.fxt.app.user

import ai.fxt.app.AppTest
import ai.fxt.app.home.FxtConversationListActivity
import ai.fxt.app.session.UserSession
import android.app.AlertDialog
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.TextView
import app.utils.PrefsStore
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.backend.Backend
import stubs.backend.Store

/** Buying the 365 service on BuyProductActivity and RegisterActivity (one layout), and where PAY_SUCCESS leads. */
class BuyProductActivityTest : AppTest() {
    private val phone = "13800000001"
    /**
     * Reads the price label, for example 365元/年 at full price or 345元/年 once a valid share code
     * takes 20 off.
     */
    private fun price() = (driver.view("txt_price") as TextView).text.toString()
    /**
     * Returns the newest order in the Store, or null when none exists. The tests use it to prove
     * whether a pay attempt reached the server.
     */
    private fun order() = synchronized(Store) { Store.orders.values.lastOrNull() }
    /**
     * Reads the client-side member flag, which is kept apart from the server's isMember.
     */
    private fun isMemberFlag() = PrefsStore.getBoolean(driver.app, PrefsStore.memberKey, false)

    @Test
    fun discountCodeSetsPriceThenWeChatPayAnswerDecides() {
        // Granting membership to another phone gives that user a share code, which this user then
        // enters as the discount.
        Backend.grantMembership("13900000002")
        val code = synchronized(Store) { Store.userByPhone("13900000002")!!.shareCode }
        signIn(phone)
        val buy = driver.start("BuyProductActivity")!!
        driver.tap("btn_buy")
        // An empty company name blocks the purchase before any other check.
        assertEquals("请输入企业名称", driver.toast())
        val company = driver.view("edt_company") as AutoCompleteTextView
        driver.type("edt_company", "上海")
        assertTrue(driver.waitFor { company.adapter?.count == 2 })
        // Picks row 1 of the two suggestions, so the field takes the second matching name.
        company.onItemClickListener.onItemClick(null, null, 1, 1)
        driver.settle(300)
        assertEquals("上海明远餐饮管理有限公司", company.text.toString())

        driver.type("edt_coupon", code)
        assertTrue(driver.waitFor { price() == "345元/年" })
        assertEquals("立减券生效，成功减去20元！", driver.toast())
        // A partial code drops the discount again.
        driver.type("edt_coupon", code.drop(1))
        assertEquals("365元/年", price())
        driver.type("edt_coupon", "ZZZZZ1")
        assertTrue(driver.waitFor { driver.toast() == "分享码无效" })
        assertEquals("365元/年", price())
        driver.type("edt_coupon", code)

        driver.tap("btn_buy")
        // Without WeChat the purchase stops at a dialog, and no order is created.
        assertEquals("未安装微信，请使用支付宝支付，或者下载安装微信app", shadowOf(driver.dialog() as AlertDialog).message)
        assertNull(order())
        driver.dialog()!!.dismiss()
        installWeChat()
        driver.type("edt_coupon", "ZZZZZ1")
        // An invalid code refuses the buy: the button comes back enabled and the Store still has
        // no order.
        driver.tap("btn_buy")
        assertTrue(driver.waitFor { driver.view("btn_buy").isEnabled })
        assertNull(order())
        driver.type("edt_coupon", code)
        driver.tap("btn_buy")
        assertTrue(driver.waitFor { order() != null })
        // The order carries the discounted amount 345 (365 minus 20), the picked company name and
        // the share code.
        assertEquals(listOf(345, "上海明远餐饮管理有限公司", code), order()!!.let { listOf(it.amount, it.companyName, it.shareCode) })
        // The button stays disabled while the WeChat payment is pending.
        assertFalse(driver.view("btn_buy").isEnabled)

        // WeChat answers: cancelled (back on this screen, the button works again), then paid.
        driver.start(fromWeChat("WXPayEntryActivity", Bundle().also(PayResp().apply { errCode = -2 }::toBundle)))
        assertSame(buy, driver.current)
        assertTrue(driver.view("btn_buy").isEnabled)
        driver.start(fromWeChat("WXPayEntryActivity", Bundle().also(PayResp().apply { errCode = 0 }::toBundle)))
        assertTrue(driver.waitFor { driver.current is FxtConversationListActivity })
        assertTrue(buy.isFinishing)
        assertTrue(isMemberFlag())
        // A paid answer only sets the local member flag and opens the conversation list. The
        // server user stays a non-member, because nothing in this test marks the order paid in the
        // Store.
        assertFalse(synchronized(Store) { Store.userByPhone(phone)!!.isMember() })
    }

    @Test
    fun alipayOrderGoesToPayTaskAndItsResultDecides() {
        signIn(phone)
        val buy = driver.start("BuyProductActivity")!!
        // Switching to Alipay skips the WeChat install check.
        driver.view("radio_alipay").performClick()
        driver.type("edt_company", "某某公司")
        driver.tap("btn_buy")
        assertTrue(driver.waitFor { order() != null })
        // No share code was entered, so the order is at the full 365.
        assertEquals(365, order()!!.amount)
        // Alipay can't be reached here: PayTask answers without resultStatus 9000.
        assertTrue(driver.waitFor { driver.toast() == "支付失败，请重试" })
        assertSame(buy, driver.current)
        // The failed Alipay result leaves the user on this screen without the member flag.
        assertFalse(isMemberFlag())
    }

    @Test
    fun registerActivatesOnlyARegisteredInviteCode() {
        signIn(phone)
        val register = driver.start("RegisterActivity") as RegisterActivity
        // The dropdown shows only the names that start with the typed text; a picked row keeps its own id.
        val company = driver.view("edt_company") as AutoCompleteTextView
        driver.type("edt_company", "北京")
        assertTrue(driver.waitFor { company.adapter?.count == 3 })
        (company.adapter as ArrayAdapter<*>).filter.filter("北京")
        assertTrue(driver.waitFor { company.adapter.count == 2 })
        company.onItemClickListener.onItemClick(null, null, 0, 0)
        assertEquals("c1" to "北京明法科技有限公司", register.companyId to register.companyName)
        // Another name typed over the pick is paid for without the picked company's id.
        driver.type("edt_company", "某某公司")
        driver.tap("btn_buy")
        // Editing the text after a pick clears companyId before the WeChat dialog appears.
        assertNull(register.companyId)
        assertEquals("未安装微信，请使用支付宝支付，或者下载安装微信app", shadowOf(driver.dialog() as AlertDialog).message)
        driver.dialog()!!.dismiss()
        driver.view("radio_invite_code").performClick()
        assertTrue((driver.view("btn_buy") as TextView).text.startsWith("开启"))
        driver.tap("btn_buy")
        assertEquals("请输入激活码", driver.toast())
        // The spaces are typed on purpose. Once the code is registered, the same padded entry is
        // accepted without retyping, so the input is trimmed before it is checked.
        driver.type("edt_invite_code", " FXT2024 ")
        driver.tap("btn_buy")
        assertTrue(driver.waitFor { driver.toast() == "激活码无效" })
        assertFalse(isMemberFlag())

        Backend.registerInviteCode("FXT2024")
        driver.tap("btn_buy")
        assertTrue(driver.waitFor { driver.current is FxtConversationListActivity })
        assertTrue(register.isFinishing)
        assertTrue(isMemberFlag())
        // Unlike the payment path, activation also makes the server user a member.
        assertTrue(synchronized(Store) { Store.userByPhone(phone)!!.isMember() })
    }

    @Test
    fun registerBackLogsOut() {
        signIn(phone)
        val register = driver.start("RegisterActivity")!!
        driver.back()
        // Going back from the register screen logs out. The session is cleared, the stored token
        // becomes empty, and the server holds no tokens.
        assertTrue(driver.waitFor { UserSession.loadUser() == null })
        assertTrue(register.isFinishing)
        assertEquals("", PrefsStore.getString(driver.app, PrefsStore.tokenKey))
        assertTrue(synchronized(Store) { Store.tokens.isEmpty() })
    }
}
