/*
 * Walks the profile screen of a signed-in user. It covers the header values, renaming through a
 * dialog, replacing the avatar from album and camera results, the VIP, share and rate entries,
 * logout, and a wallet withdrawal. Dialog buttons and list items are clicked through Robolectric
 * shadows, and picker results are injected with receiveResult, so each action reaches the Store
 * without any real picker. Outcomes are checked on the server record and on the saved UserSession.
 */
package ai.fxt.app.user

import ai.fxt.app.AppTest
import ai.fxt.app.session.UserSession
import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.support.v4.app.FragmentActivity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.utils.PrefsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.backend.Store
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** The profile shows the user, renames, changes the avatar, withdraws, shares, rates and logs out. */
class MineActivityTest : AppTest() {
    private val phone = "13800000001"
    private fun text(id: String) = (driver.view(id) as TextView).text.toString()
    private fun alert() = driver.dialog() as AlertDialog
    /**
     * Clicks the positive button of the visible AlertDialog, then waits 500 ms for the request it
     * starts.
     */
    private fun confirm() { alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); driver.settle(500) }
    private fun user() = synchronized(Store) { Store.userByPhone(phone)!! }

    @Test
    fun showsRenamesChangesAvatarRatesAndLogsOut() {
        signIn(phone, member = true)
        driver.start("MineActivity")
        assertEquals(phone, text("txt_name"))
        // A member sees a validity line, a zero balance shown as 0.00元, and no company row.
        assertTrue(text("txt_off_date").startsWith("有效期：20"))
        assertEquals("0.00元", text("txt_money"))
        assertEquals(View.GONE, driver.view("txt_company").visibility)

        driver.tap("ly_user")
        // Confirming an empty name only shows the prompt and saves nothing.
        confirm()
        assertEquals("请输入姓名", driver.toast())
        driver.tap("ly_user")
        (shadowOf(alert()).view as EditText).setText(" 张三 ")
        confirm()
        assertTrue(driver.waitFor { driver.toast() == "姓名修改成功" })
        assertEquals("张三", text("txt_name"))
        assertEquals("张三", user().realName)

        val mine = driver.current!!
        // Granting storage and camera permissions up front lets both picker options start their
        // activities without a permission request.
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE)
        // Writes a real 20x20 JPEG so the upload carries image bytes; the Store check below
        // expects more than 100 bytes.
        val picked = File.createTempFile("pick", ".jpg").apply { ImageIO.write(BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "jpg", this) }
        // 相册 answers a path list, 拍照 one path.
        for ((item, result) in listOf(1 to Intent().putStringArrayListExtra("result", arrayListOf(picked.path)),
                0 to Intent().putExtra("result", picked.path))) {
            val before = user().avatarUrl
            ShadowToast.reset()
            driver.tap("frame_camera")
            shadowOf(alert()).clickOnItem(item)
            // Answers the activity that the chosen dialog item just started with RESULT_OK and the
            // picker's extras.
            shadowOf(mine).receiveResult(shadowOf(mine).nextStartedActivityForResult.intent, Activity.RESULT_OK, result)
            assertTrue(driver.waitFor { driver.toast() == "更换头像成功！" })
            // Each upload must give the server user a new avatar URL.
            assertNotEquals(before, user().avatarUrl)
        }
        val avatar = user().avatarUrl!!
        // The part of the URL after the last slash is the key of the uploaded bytes in
        // Store.files.
        assertTrue(synchronized(Store) { Store.files[avatar.substringAfterLast('/')] }!!.size > 100)
        // The saved session picks up the new URL only after a delay, hence the wait.
        assertTrue(driver.waitFor { UserSession.loadUser()?.avatarUrl == avatar })

        driver.tap("txt_vip")
        assertEquals("联系客服400-000-0000", shadowOf(alert()).message)
        alert().dismiss()
        driver.tap("txt_share")
        assertEquals("未安装微信，下载安装微信app后即可分享", shadowOf(alert()).message)
        alert().dismiss()
        installWeChat()
        driver.tap("txt_share")
        // The share sheet is a fragment tagged df, and choosing WeChat removes it.
        val share = (mine as FragmentActivity).supportFragmentManager.findFragmentByTag("df")!!
        driver.tap("txt_share_wechat")
        assertFalse(share.isAdded)

        // With checkActivities on, an intent that no activity resolves fails, so the market intent
        // leads to the no-market toast.
        shadowOf(driver.app).checkActivities(true)
        driver.tap("txt_evaluate")
        assertEquals("您的手机没有安装Android应用市场", driver.toast())

        driver.tap("txt_logout")
        confirm()
        assertTrue(driver.waitFor { driver.current is LoginActivity })
        assertTrue(mine.isFinishing)
        assertNull(UserSession.loadUser())
        assertEquals("", PrefsStore.getString(driver.app, PrefsStore.tokenKey))
    }

    @Test
    fun walletWithdrawsOnlyAPositiveBalance() {
        signIn(phone)
        driver.start("MineActivity")
        driver.tap("ly_wallet")
        // A zero balance only shows a toast; no withdrawal dialog opens.
        assertEquals("钱包余额为0元", driver.toast())
        assertNull(driver.dialog())

        // A friend's paid order with this user's share code earns the user the discount.
        synchronized(Store) {
            Store.grant(user(), 1)
            // A friend pays a 345 order with this user's share code. After that, the assertions
            // expect the user's balance to read 20.00, the amount the code took off.
            Store.markPaid(Store.newOrder(Store.userFor("13900000003"), 345, user().shareCode, "公司", null))
        }
        // Restarting the screen reloads the user, so the new balance is shown.
        driver.back()
        driver.start("MineActivity")
        assertTrue(driver.waitFor { UserSession.loadUser()?.money == "20.00" })
        driver.tap("ly_wallet")
        confirm()
        assertTrue(driver.waitFor { driver.toast() == "提现申请成功，请等待顾问联系您" })
        // Exactly one withdrawal is recorded, holding the phone and the amount as a decimal.
        assertEquals(listOf("$phone 20.0"), synchronized(Store) { Store.withdrawals.toList() })
    }
}
