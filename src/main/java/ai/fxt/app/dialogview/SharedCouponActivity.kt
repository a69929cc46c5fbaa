/*
 * Shows a share screen filled from the stored user (QR code image, share code and discount),
 * snapshots the window once it is laid out, and lets the user send that snapshot to a WeChat chat
 * or timeline or save it as a JPEG in external storage. The snapshot lives in shareBitmap: the
 * post callback in bindClickListeners sets it, shareImage and saveImage read it, and onDestroy
 * recycles it. EventBus registration in populateViews is paired with unregistering in onDestroy,
 * and a share-success event delivered to shareStatus closes the screen.
 */
package ai.fxt.app.dialogview

import ai.fxt.app.R
import ai.fxt.app.base.BaseActivity
import ai.fxt.app.session.UserSession
import ai.fxt.app.data.RxBusUpdateResult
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
import com.bumptech.glide.Glide
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import kotlinx.android.synthetic.main.activity_share_risk.*
import app.utils.AppUtils
import util.WeChatShare
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import org.jetbrains.anko.toast
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SharedCouponActivity : BaseActivity() {

    /**
     * Window snapshot taken after the first layout pass; null before that and again after
     * onDestroy.
     */
    private var shareBitmap: Bitmap? = null

    override fun getPageName(): String?{
        return getString(R.string.pageNameInviteFriends)
    }

    fun setShareBitmap(shareBitmap: Bitmap?) {
        this.shareBitmap = shareBitmap
    }

    fun getShareBitmap(): Bitmap? {
        return shareBitmap
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_risk)
        populateViews()
        bindClickListeners()
    }

    private fun populateViews() {
        val user = UserSession.loadUser()
        // Registered here so shareStatus receives events until onDestroy unregisters this
        // activity.
        EventBus.getDefault().register(this)
        Glide.with(this).load(user?.qrcodeUrl).into(img_qrcode)
        txt_code.text = String.format(resources.getString(R.string.share_code),user?.shareCode)
        // The discount, converted to Float, is passed as a format argument to getString itself.
        txt_discount.text = String.format(resources.getString(R.string.share_discount,user?.discount?.toFloat()))
        txt_1.text = "好友购买示例应用可减${user?.discount}元"
        txt_2.text = "可获得${user?.discount}元现金奖励"
    }

    private fun bindClickListeners() {
        txt_share_wechat.setOnClickListener {
            if (AppUtils.isWeChatInstalled(this@SharedCouponActivity)) {
                shareImage(WeChatShare.sessionScene())
            } else {
                AppUtils.showMessageDialog(this@SharedCouponActivity, "未安装微信，下载安装微信app后即可分享")
            }
        }

        txt_share_wechatmomments.setOnClickListener {
            if (AppUtils.isWeChatInstalled(this@SharedCouponActivity)) {
                shareImage(WeChatShare.timelineScene())
            } else {
                AppUtils.showMessageDialog(this@SharedCouponActivity, "未安装微信，下载安装微信app后即可分享")
            }
        }

        ly_share_bg.setOnClickListener {
            finish()
        }

        // post runs after the views are laid out, so the capture includes the filled-in texts and
        // QR code; the snapshot is re-encoded as JPEG at quality 100, loaded into img_share, and
        // only then is the background made visible.
        ly_share_bg.post {
            setShareBitmap(captureScreen())
            val bitmapBytes = ByteArrayOutputStream()
            getShareBitmap()?.compress(Bitmap.CompressFormat.JPEG, 100, bitmapBytes)
            val b = bitmapBytes.toByteArray();
            Glide.with(this).load(b).into(img_share)
            ly_share_bg.visibility = View.VISIBLE
        }

        txt_save_pic.setOnClickListener {
            saveImage(this, getShareBitmap()!!)
        }
    }

    private fun shareImage(scene: String) {
        //初始化 WXImageObject 和 WXMediaMessage 对象
        val imgObj = WXImageObject(shareBitmap)

        val msg = WXMediaMessage()
        msg.mediaObject = imgObj

        val req = SendMessageToWX.Req()
        req.message = msg

        // The session scene maps to a chat and every other scene to the timeline.
        req.scene = if (scene==WeChatShare.sessionScene()) SendMessageToWX.Req.WXSceneSession else SendMessageToWX.Req.WXSceneTimeline
        //调用api接口发送数据到微信
        WeChatShare.api()?.let {
            it.sendReq(req)
        }
    }

    /**
     * 截取屏幕内容
     * @return bitmap
     */
    private fun captureScreen(): Bitmap {
        // Crops the decor view's drawing cache to the area below the status bar: with a 1080x1920
        // display and a frame top of 72, the bitmap is 1080 wide and 1848 high, starting at y=72.
        val view = window.decorView
        view.buildDrawingCache()
        val frame = Rect()
        view.getWindowVisibleDisplayFrame(frame)
        val statusHeight = frame.top
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        val width = dm.widthPixels
        val height = dm.heightPixels
        view.isDrawingCacheEnabled = true
        val b = Bitmap.createBitmap(view.drawingCache, 0, statusHeight, width, height - statusHeight)
        view.destroyDrawingCache()
        return b
    }

    /**
     * 保存图片
     * @param context
     * @param bitmap
     */
    private fun saveImage(context: Context, bitmap: Bitmap) {
        // Files go into a Demoqrcode folder at the external storage root and are named by the
        // current milliseconds, for example 12345.jpg.
        val file = File(Environment.getExternalStorageDirectory(), "Demoqrcode")
        if (!file.exists()) {
            file.mkdir()
        }
        val fileName = System.currentTimeMillis().toString() + ".jpg"
        val currentFile = File(file, fileName)
        try {
            val out = FileOutputStream(currentFile)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            out.flush()
            out.close()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            toast("保存失败")
            return
        } catch (e: IOException) {
            e.printStackTrace()
            toast("保存失败")
            return
        }

        try {
            // A failed MediaStore insert is only logged, so the scan broadcast, success toast and
            // finish still follow.
            MediaStore.Images.Media.insertImage(context.contentResolver,
                    currentFile.absolutePath, fileName, null)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }

        context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.parse("file://$currentFile")))
        toast("保存成功")
        finish()
    }

    /**
     * Runs on the main thread; every update type other than SHARESUCCESS is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun shareStatus(event: RxBusUpdateResult) {
        if (event.updateType == RxBusUpdateResult.SHARESUCCESS) {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the bitmap's pixel memory, and the field is nulled so no later read sees a
        // recycled bitmap.
        shareBitmap?.recycle()
        shareBitmap = null
        EventBus.getDefault().unregister(this)
    }

}
