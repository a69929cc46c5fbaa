/*
 * A Robolectric test of SharedRiskActivity, reached by a signed-in member through the share entry
 * on MineActivity. It waits for the entry and then for the share background to appear. It checks
 * the invite code against Store and the WeChat buttons before and after installWeChat. It then
 * tries saving with the target folder blocked by a plain file, and again after the file is
 * removed. FileImageDecoder is registered as a shadow of ImageDecoder, so that a picture inserted
 * through MediaStore can be decoded from a file descriptor.
 */
package ai.fxt.app.dialogview

import ai.fxt.app.AppTest
import android.Manifest
import android.app.AlertDialog
import android.graphics.ImageDecoder
import android.os.Environment
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowImageDecoder
import java.io.FileDescriptor
import java.io.FileInputStream
import stubs.backend.Store
import java.io.File

/** The share-code screen opened from the profile shows the code, captures itself, shares and saves. */
@Config(shadows = [SharedRiskActivityTest.FileImageDecoder::class])
class SharedRiskActivityTest : AppTest() {
    /** Robolectric's legacy ImageDecoder lacks the sdk 35 file factory that MediaStore's insertImage uses: read the file as a stream. */
    @Implements(ImageDecoder::class, isInAndroidSdk = false)
    class FileImageDecoder : ShadowImageDecoder() {
        /**
         * This replaces the file-descriptor factory. It wraps the descriptor in a FileInputStream
         * and hands it, with a new byte buffer, to the stream form of nCreate.
         */
        companion object {
            @JvmStatic @Implementation
            fun nCreate(fd: FileDescriptor, length: Long, preferAnimation: Boolean, source: ImageDecoder.Source): ImageDecoder =
                nCreate(FileInputStream(fd), ByteArray(16384), preferAnimation, source)
        }
    }

    private fun text(id: String) = (driver.view(id) as TextView).text.toString()

    @Test
    fun showsCodeCapturesAndSavesPicture() {
        signIn("13800000001", member = true)
        driver.start("MineActivity")
        assertTrue(driver.waitFor { driver.view("ly_share").visibility == View.VISIBLE })
        // The storage permissions are granted before the share screen opens, because that screen
        // saves to external storage.
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        driver.tap("ly_share")
        val share = driver.current as SharedRiskActivity
        val code = synchronized(Store) { Store.userByPhone("13800000001")!!.shareCode }
        assertEquals("我的邀请码：$code", text("txt_code"))
        assertEquals("好友立减20元", text("txt_discount"))
        assertTrue(driver.waitFor { driver.view("ly_share_bg").visibility == View.VISIBLE })
        // screenshot is non-null once the background is visible, which shows the screen has
        // captured itself.
        assertNotNull(share.screenshot)

        driver.tap("txt_share_wechat")
        assertEquals("未安装微信，下载安装微信app后即可分享", shadowOf(driver.dialog() as AlertDialog).message)
        driver.dialog()!!.dismiss()
        installWeChat()
        driver.tap("txt_share_wechatmomments")
        // Once WeChat is installed, the moments button no longer opens the not-installed dialog.
        assertTrue(driver.dialog() == null)

        // A file where the folder belongs: the picture can't be written, and the user is told so.
        val blocker = File(Environment.getExternalStorageDirectory(), "FXTqrcode").apply { writeText("") }
        driver.tap("txt_save_pic")
        assertEquals("保存失败", driver.toast())
        assertFalse(share.isFinishing)
        blocker.delete()
        driver.tap("txt_save_pic")
        assertEquals("保存成功", driver.toast())
        assertTrue(share.isFinishing)
        // The successful save leaves exactly one non-empty .jpg in FXTqrcode.
        val saved = File(Environment.getExternalStorageDirectory(), "FXTqrcode").listFiles()!!.single()
        assertTrue(saved.name.endsWith(".jpg") && saved.length() > 0)
    }
}
