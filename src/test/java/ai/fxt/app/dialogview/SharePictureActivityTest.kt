/*
 * Robolectric tests for two sharing screens, each run after a sign-in through AppTest. The first
 * test puts a bitmap in UserSession.shareBitmap and opens SharePictureActivity. Without the WeChat
 * package, a share tap shows a dialog about the missing app. After installWeChat, each WeChat
 * button starts a chooser whose inner intent targets a WeChat activity and carries a FileProvider
 * uri to a non-empty cached file. Saving writes one jpg under the pictures folder, and with no
 * bitmap nothing is sent or saved. The second test checks SharedCouponActivity's invite texts, its
 * captured bitmap, that it closes on a successful WeChat response, and both save outcomes.
 */
package ai.fxt.app.dialogview

import ai.fxt.app.AppTest
import ai.fxt.app.session.UserSession
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.TextView
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.Backend
import stubs.backend.Store
import java.io.File

/** The share-picture screen and the invite-friends coupon screen. */
@Config(shadows = [SharedRiskActivityTest.FileImageDecoder::class])
class SharePictureActivityTest : AppTest() {
    /**
     * Reads the current text of the view named by the id string through driver.view.
     */
    private fun text(id: String) = (driver.view(id) as TextView).text.toString()

    @Test
    fun sharesTheSessionPictureToWeChatThroughTheFileProviderOrSavesIt() {
        signIn()
        UserSession.shareBitmap = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888)
        val page = driver.start("SharePictureActivity")!!
        driver.tap("txt_share_wechat")
        assertEquals("未安装微信，下载安装微信app后即可分享", shadowOf(driver.dialog() as AlertDialog).message)
        driver.dialog()!!.dismiss()
        installWeChat()
        // Each pair is a button id and the simple class name of the WeChat activity that its send
        // intent must target.
        for ((button, target) in listOf("txt_share_wechat" to "ShareImgUI", "txt_share_wechatmomments" to "ShareToTimeLineUI")) {
            driver.tap(button)
            val chooser = driver.started.last()
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals("com.tencent.mm.ui.tools.$target", send.component!!.className)
            val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            assertEquals("ai.fxt.app.provider", uri.authority)
            // The uri's last path segment names a file under externalCacheDir/share. Checking that
            // file's length proves the image was actually written there, not just referenced.
            assertTrue(File(driver.app.externalCacheDir, "share/" + uri.lastPathSegment).length() > 0)
        }
        driver.tap("txt_save_pic")
        assertTrue(page.isFinishing)
        // single() fails unless exactly one file was saved in the fxt subfolder.
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "fxt").listFiles()!!.single()
        assertTrue(saved.name.endsWith(".jpg") && saved.length() > 0)

        // With no picture from the session, sharing and saving have nothing to send.
        UserSession.shareBitmap = null
        val empty = driver.start("SharePictureActivity")!!
        driver.tap("txt_share_wechat")
        // With a null bitmap the share tap starts nothing, so the same activity stays current.
        assertSame(empty, driver.current)
        driver.tap("txt_save_pic")
        assertTrue(empty.isFinishing)
        // The folder still holds only the file saved earlier, so the second save tap closed the
        // page without writing a picture.
        assertEquals(listOf(saved), File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "fxt").listFiles()!!.toList())
    }

    @Test
    fun invitePageShowsCodeCapturesSavesAndClosesOnShareSuccess() {
        Backend.grantMembership("13800000001")
        signIn()
        // Store is read under its own lock, as every Store access in these tests is. shareCode is
        // the code that the screen must show after the label.
        val code = synchronized(Store) { Store.userByPhone("13800000001")!!.shareCode }
        val page = driver.start("SharedCouponActivity") as SharedCouponActivity
        assertEquals("我的邀请码：$code", text("txt_code"))
        assertEquals("好友立减20元", text("txt_discount"))
        assertEquals("好友购买示例应用可减20元", text("txt_1"))
        // The share background becomes visible only after the page is laid out, so the test waits
        // before it asks for the captured bitmap.
        assertTrue(driver.waitFor { driver.view("ly_share_bg").visibility == View.VISIBLE })
        assertNotNull(page.getShareBitmap())
        driver.tap("txt_share_wechat")
        assertEquals("未安装微信，下载安装微信app后即可分享", shadowOf(driver.dialog() as AlertDialog).message)
        driver.dialog()!!.dismiss()
        installWeChat()
        driver.tap("txt_share_wechatmomments")
        // Delivers a WeChat send response with errCode 0 to WXEntryActivity through fromWeChat.
        // The coupon page must finish when this response arrives.
        driver.start(fromWeChat("WXEntryActivity", Bundle().also(SendMessageToWX.Resp().apply { errCode = 0 }::toBundle)))
        assertTrue(page.isFinishing)

        val again = driver.start("SharedCouponActivity") as SharedCouponActivity
        assertTrue(driver.waitFor { again.getShareBitmap() != null })
        // A file where the folder belongs: the picture can't be written, and the user is told so.
        val blocker = File(Environment.getExternalStorageDirectory(), "Demoqrcode").apply { writeText("") }
        driver.tap("txt_save_pic")
        assertEquals("保存失败", driver.toast())
        assertFalse(again.isFinishing)
        // Removing the blocking file lets the same tap create the folder and write exactly one
        // picture, which the last assertion counts.
        blocker.delete()
        driver.tap("txt_save_pic")
        assertEquals("保存成功", driver.toast())
        assertTrue(again.isFinishing)
        assertTrue(File(Environment.getExternalStorageDirectory(), "Demoqrcode").listFiles()!!.single().length() > 0)
    }
}
