/*
 * Shows a prepared image taken from UserSession and lets the user send it to the session or
 * timeline scene, or save it to storage. Sharing writes the bitmap to a file with ShareUtil and
 * exposes it through FileProvider. It then starts a chooser for an ACTION_SEND intent aimed at one
 * of two fixed activities. A loading overlay appears before sending and is hidden again in
 * onResume. The bitmap held here is recycled and cleared in onDestroy.
 */
package ai.fxt.app.dialogview

import ai.fxt.app.R
import ai.fxt.app.base.BaseActivity
import ai.fxt.app.session.UserSession

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.content.FileProvider
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide

import app.utils.AppUtils
import share.ShareUtil
import util.WeChatShare

class SharePictureActivity : BaseActivity() {
    override fun getToolbarTitle(): String? {
        return null
    }
    //分享图片
    private var shareBitmap: Bitmap? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_pic)
        // The bitmap is read once here, so later changes to UserSession.shareBitmap are not seen
        // by this screen.
        shareBitmap = UserSession.shareBitmap
        initViews()
    }

    private fun initViews() {
        //布局的view
        val imgShare = findViewById<ImageView>(R.id.img_share)
        Glide.with(this).load(shareBitmap).into(imgShare)
        //分享微信
        findViewById<TextView>(R.id.txt_share_wechat).setOnClickListener {
            // When the check fails, a message dialog appears instead, and no file is written.
            if(AppUtils.isWeChatInstalled(this@SharePictureActivity)){
                shareTo(WeChatShare.sessionScene())
            }else{
                AppUtils.showMessageDialog(this@SharePictureActivity,"未安装微信，下载安装微信app后即可分享")
            }
        }
        //分享朋友圈
        findViewById<TextView>(R.id.txt_share_wechatmomments).setOnClickListener {
            if(AppUtils.isWeChatInstalled(this@SharePictureActivity)){
                shareTo(WeChatShare.timelineScene())
            }else{
                AppUtils.showMessageDialog(this@SharePictureActivity,"未安装微信，下载安装微信app后即可分享")
            }
        }
        //除了分享按钮和保存按钮点击关闭页面
        findViewById<LinearLayout>(R.id.ly_share_bg).setOnClickListener {
            finish()
        }
        //保存图片到本地
        findViewById<TextView>(R.id.txt_save_pic).setOnClickListener {
            // Nothing is saved if UserSession supplied no bitmap. It passes true here, while shareTo
            // passes false.
            shareBitmap?.let { ShareUtil.saveBitmap(this@SharePictureActivity,it,true) }
            //保存完成后退出分享界面
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Hides the overlay that shareTo shows, once the user comes back from the chooser or the
        // target app.
        findViewById<LinearLayout>(R.id.lyLoading).visibility = View.GONE
    }

    private fun shareTo(scene: String) {
        findViewById<LinearLayout>(R.id.lyLoading).visibility = View.VISIBLE
        // A missing or recycled bitmap skips sharing, but the overlay then stays visible until the
        // next onResume.
        if (shareBitmap?.isRecycled == false) {
            //保存bitmap到本地
            val saveFile = ShareUtil.saveBitmap(this@SharePictureActivity,shareBitmap!!,false)
            // The authority must match a FileProvider declared with packageName plus ".provider";
            // otherwise getUriForFile throws IllegalArgumentException.
            val uri = FileProvider.getUriForFile(this@SharePictureActivity, applicationContext.packageName + ".provider", saveFile)
            val intent = Intent()
            val comp: ComponentName?
            //朋友圈点击   好友分享点击
            comp = if (scene == WeChatShare.sessionScene()) {
                ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI")
            } else {
                ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI")
            }
            //ComponentName比较新颖的用法了，通过它就能直接调用目标activity
            intent.component = comp
            intent.action = Intent.ACTION_SEND
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            intent.type = "image/jpeg"
            //这个是必须的，用来执行一个URI给另外一个Android程序
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(intent, "分享图片"))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Recycling frees the pixel memory. After this the bitmap cannot be drawn or saved, and
        // shareTo skips a recycled bitmap.
        if (shareBitmap != null) {
            shareBitmap!!.recycle()
            shareBitmap = null
        }
    }

}
