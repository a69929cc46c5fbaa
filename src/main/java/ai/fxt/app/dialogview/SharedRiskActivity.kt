/*
 * Shows a share code, its discount and a QR code, read from a ShareCodeResponse passed as JSON in
 * the "info" extra. The user can share a screenshot of the screen to WeChat or save it to the
 * gallery. After the first layout pass the window is captured into screenshot, which is shown in
 * an image view, and then the share background is revealed. Sharing and saving both use that
 * bitmap. The activity registers with EventBus while filling its views and finishes on a
 * share-success event. onDestroy recycles the screenshot and unregisters.
 */
package ai.fxt.app.dialogview

import ai.fxt.app.R
import ai.fxt.app.base.BaseActivity
import ai.fxt.app.data.RxBusUpdateResult
import ai.fxt.app.network.data.ShareCodeResponse
import app.utils.AppUtils
import org.jetbrains.anko.toast

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.wechat.friends.Wechat
import cn.sharesdk.wechat.moments.WechatMoments

import com.bumptech.glide.Glide
import com.google.gson.Gson

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * @ 描述 :分享抵扣券
 */
class SharedRiskActivity : BaseActivity() {


    /**
     * Null when the extra is missing, so every read uses safe calls; the concatenated labels then
     * show the text "null" in place of the discount.
     */
    private var shareCodeResponse: ShareCodeResponse? = null

    /**
     * Set once by the posted capture in setupListeners, and used for sharing and saving until
     * onDestroy recycles it.
     */
    var screenshot: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_risk)
        val info = intent.getStringExtra("info")
        shareCodeResponse = Gson().fromJson(info, ShareCodeResponse::class.java)
        // populateViews registers this activity with EventBus, so it must run only once to match
        // the single unregister in onDestroy.
        populateViews()
        setupListeners()
    }

    private fun populateViews() {

        EventBus.getDefault().register(this)
        Glide.with(this).load(shareCodeResponse?.qrcodeUrl).into(findViewById<ImageView>(R.id.img_qrcode))

        val code: TextView = findViewById(R.id.txt_code)
        val share_code = resources.getString(R.string.share_code)
        // The share_code resource is used as a format pattern whose placeholder takes the share
        // code.
        code.text = String.format(share_code, shareCodeResponse?.shareCode)
        val discount: TextView = findViewById(R.id.txt_discount)
        // The discount is turned into a Float and passed as the argument of the share_discount
        // resource format.
        val share_discount = resources.getString(R.string.share_discount, shareCodeResponse?.discount?.toFloat())
        discount.text = String.format(share_discount)

        var tv_1: TextView = findViewById(R.id.txt_1)
        tv_1.text = "好友购买法小淘可减" + shareCodeResponse?.discount + "元"
        var tv_2: TextView = findViewById(R.id.txt_2)
        tv_2.text = "可获得" + shareCodeResponse?.discount + "元现金奖励"
    }

    private fun setupListeners() {
        val shareWeChat: TextView = findViewById(R.id.txt_share_wechat)
        shareWeChat.setOnClickListener {
            // Both share buttons first check that WeChat is installed; if it is not, they show a
            // message dialog instead of sharing.
            if (AppUtils.isWeChatInstalled(this@SharedRiskActivity))
                shareToPlatform(Wechat.NAME)
            else
                AppUtils.showMessageDialog(this@SharedRiskActivity, "未安装微信，下载安装微信app后即可分享")
        }

        val shareWeChatMoments: TextView = findViewById(R.id.txt_share_wechatmomments)
        shareWeChatMoments.setOnClickListener {
            if (AppUtils.isWeChatInstalled(this@SharedRiskActivity))
                shareToPlatform(WechatMoments.NAME)
            else
                AppUtils.showMessageDialog(this@SharedRiskActivity, "未安装微信，下载安装微信app后即可分享")
        }

        findViewById<LinearLayout>(R.id.ly_share_bg).setOnClickListener {
            finish()
        }
        // post runs after the view is attached and laid out, so the decor view already holds drawn
        // content when it is captured. The share background is made visible only after the
        // capture.
        findViewById<LinearLayout>(R.id.ly_share_bg).post {
            //截取当前屏幕
            screenshot = captureScreen()
            val baos = ByteArrayOutputStream()
            // The bitmap is compressed at JPEG quality 100 into bytes, which Glide loads into the
            // preview image.
            screenshot?.compress(Bitmap.CompressFormat.JPEG, 100, baos)
            val bytes = baos.toByteArray()
            Glide.with(this@SharedRiskActivity).load(bytes).into(findViewById<ImageView>(R.id.img_share))
            val layout = findViewById<LinearLayout>(R.id.ly_share_bg)
            layout.visibility = View.VISIBLE

        }

        var saveImg: TextView = findViewById(R.id.txt_save_pic)
        saveImg.setOnClickListener {
            saveToGallery(this@SharedRiskActivity, screenshot!!)
        }
    }

    private fun shareToPlatform(platform: String) {
        val sp = Platform.ShareParams()
        sp.shareType = Platform.SHARE_IMAGE
        // The screenshot bitmap is shared as image data, with no link.
        sp.setImageData(screenshot)
        sp.title = "推荐你一个帮得上忙的智能律师朋友"
        sp.text = "可不限次数法律问答的示例法小淘APP上线"
        ShareSDK.getPlatform(platform).share(sp)
    }

    //截屏
    private fun captureScreen(): Bitmap {
        val cv = window.decorView
        cv.buildDrawingCache()
        //获取状态栏高度
        val rect = Rect()
        cv.getWindowVisibleDisplayFrame(rect)
        // The top of the visible frame marks where the status bar ends, and the capture starts
        // there.
        val statusBarHeight = rect.top
        //获取屏幕长和高
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        val width = metrics.widthPixels
        val height = metrics.heightPixels
        cv.isDrawingCacheEnabled = true
        // For example, on a 1080×1920 screen with a 63-pixel status bar, this crops a 1080×1857
        // bitmap starting at y = 63.
        val bmp = Bitmap.createBitmap(cv.drawingCache, 0, statusBarHeight, width, height - statusBarHeight)
        // The drawing cache is released once the cropped bitmap has been created.
        cv.destroyDrawingCache()
        return bmp
    }

    /***
     * 保存图片到图库
     */

    private fun saveToGallery(context: Context, bitmap: Bitmap) {
        val appDir = File(Environment.getExternalStorageDirectory(), "FXTqrcode")
        if (!appDir.exists()) {
            appDir.mkdir()
        }
        // Naming the file after the current millisecond time gives each save its own file.
        val fileName = System.currentTimeMillis().toString() + ".jpg"
        val file = File(appDir, fileName)
        // A write error is told to the user and the screen stays open.
        try {
            val fos = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.flush()
            fos.close()

        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            toast("保存失败")
            return
        } catch (e: IOException) {
            e.printStackTrace()
            toast("保存失败")
            return
        }
        // 其次把文件插入到系统图库
        try {
            // Adds the saved file to MediaStore. A FileNotFoundException here is only logged, and
            // the save is still reported as a success.
            MediaStore.Images.Media.insertImage(context.contentResolver,
                    file.absolutePath, fileName, null)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
        // 最后通知图库更新
        context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://$file")))
        // The success message shows after the media scanner broadcast for the file's URI, and then
        // the screen closes.
        toast("保存成功")
        finish()
    }

    /**
     * MAIN thread mode delivers the event on the UI thread, so finish can be called directly;
     * other update types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun shareStatus(event: RxBusUpdateResult) {
        if (event.updateType == RxBusUpdateResult.SHARESUCCESS) {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Recycling frees the bitmap's pixel memory, and clearing the field afterwards stops it
        // from pointing at a recycled bitmap.
        screenshot?.recycle()
        screenshot = null
        // This matches the registration made in populateViews.
        EventBus.getDefault().unregister(this)
    }
}
