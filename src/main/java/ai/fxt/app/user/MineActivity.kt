/*
 * Drives the profile screen: it shows the cached session user, refreshes that user and the share
 * code through RestClient, and wires taps to rename, share, withdraw, log out, rate the app and
 * change the avatar. Successful user requests write the returned user into UserSession, and
 * refreshProfile reads from there, so the views follow the session cache. An avatar change goes
 * from a picker to onActivityResult, then to EncodeImageTask, which Base64-encodes the file in the
 * background and passes the string to uploadAvatar; a successful upload reloads user info. Logout
 * clears Realm, the IM client, the session and stored prefs, then starts the login screen and
 * calls ActivityStack.finishAll().
 */
package ai.fxt.app.user

import ai.fxt.app.R
import ai.fxt.app.base.BaseActivity
import ai.fxt.app.session.UserSession
import ai.fxt.app.dialogview.ShareAppDialog
import ai.fxt.app.dialogview.SharedRiskActivity
import ai.fxt.app.network.RestClient
import ai.fxt.app.network.QuavoRiaThrowable
import ai.fxt.app.network.data.ShareCodeResponse
import ai.fxt.app.network.data.UserInfoResponse
import app.utils.ActivityStack
import app.utils.AppUtils
import app.utils.DateUtils
import app.utils.PrefsStore

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.ContextCompat
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.Toast

import com.avos.avoscloud.im.v2.AVIMClient
import com.avos.avoscloud.im.v2.AVIMException
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.mylhyl.acp.Acp
import com.mylhyl.acp.AcpListener
import com.mylhyl.acp.AcpOptions
import com.yuyh.library.imgsel.ISNav
import com.yuyh.library.imgsel.config.ISCameraConfig
import com.yuyh.library.imgsel.config.ISListConfig

import io.realm.Realm

import kotlinx.android.synthetic.main.activity_mine.*

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

import java.io.ByteArrayOutputStream

import rx.functions.Action1

class MineActivity : BaseActivity() {

    /**
     * Request codes given to ISNav and checked in onActivityResult. The two must differ, because
     * the camera returns a single path while the album returns a list of paths.
     */
    private val requestCameraCode = 1000
    private val requestAlbumCode = 2000

    /**
     * Order matters: the picked index 0 opens the camera crop picker and index 1 opens the album
     * picker.
     */
    val photoOptions = arrayOf("拍照", "相册")

    /**
     * The latest getShareCode response. It stays null until that request succeeds, and the share
     * tap serializes whatever it holds into the "info" extra.
     */
    var shareCode: ShareCodeResponse? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mine)
        // Registering here lets ActivityStack.finishAll() at logout reach this screen; onDestroy
        // removes it again.
        ActivityStack.pushActivity(this)

        setupToolbar()
        setTitle("我的")

        // loadUserInfo is asynchronous, so refreshProfile renders the cached session user now and
        // again when the response arrives.
        loadUserInfo()
        loadShareCode()
        refreshProfile()
        // This installs the loader ISNav uses for picker images, so it must run before either
        // picker can be opened.
        initImageLoader()
        bindClickListeners()
    }

    @SuppressLint("SetTextI18n")
    private fun refreshProfile() {
        val user = UserSession.loadUser()
        if (isEmptyText(user?.realName)) {
            txt_name.text = user?.phoneNumber
        } else {
            txt_name.text = user?.realName
        }
        if (isEmptyText(user?.companyName)) {
            txt_company.visibility = View.GONE
        } else {
            txt_company.visibility = View.VISIBLE
            txt_company.text = user?.companyName
        }
        txt_money.text = "${user?.money}元"

        loadAvatar(user?.avatarUrl)
        refreshMembershipDate()

    }

    /**
     * The row's visibility depends on membershipStartDate being non-empty, while the text shows
     * membershipEndDate formatted by DateUtils.formatIsoToDay.
     */
    private fun refreshMembershipDate() {
        val user = UserSession.loadUser()
        if (!isEmptyText(user?.membershipStartDate)) {
            txt_off_date.visibility = View.VISIBLE
            txt_off_date.text = "有效期：${DateUtils.formatIsoToDay(UserSession.loadUser()?.membershipEndDate)}"
        } else {
            txt_off_date.visibility = View.GONE
        }
    }

    private fun bindClickListeners() {
        // The input is trimmed before both the empty check and the request, so an entry of only
        // spaces shows a toast instead of calling updateUserName.
        ly_user.setOnClickListener {

            val builder = AlertDialog.Builder(this)
            val input = EditText(this)
            input.hint = "请输入"
            builder.setView(input)// 设置输入框
            builder.setMessage("修改姓名")
                    .setPositiveButton("确认") { dialog, which ->

                        if (isEmptyText(input.text.trim().toString())) {
                            toast("请输入姓名")
                        } else {
                            updateUserName(input.text.trim().toString())
                        }

                    }
                    .setNegativeButton("取消") { _, _ -> }
                    .create().show()
        }
        txt_share.setOnClickListener {
            // The share dialog opens only when WeChat is found; otherwise a message dialog
            // explains that WeChat has to be installed.
            if (AppUtils.isWeChatInstalled(this)) {
                showShareDialog()
            } else {
                AppUtils.showMessageDialog(this,"未安装微信，下载安装微信app后即可分享")
            }
        }
        txt_vip.setOnClickListener {
            AppUtils.showServiceDialog(this)
        }

        txt_logout.setOnClickListener {
            AlertDialog.Builder(this).setMessage("你确定退出法小淘吗？")
                    .setPositiveButton("确定") { dialog, which ->

                        RestClient.get().logout().subscribe({
                            logoutActivity()
                        }, {
                            logoutActivity()
                        })


                    }
                    .setNegativeButton("取消") { _, _ -> }
                    .create().show()
        }

        txt_evaluate.setOnClickListener {
            try {
                val uri = Uri.parse("market://details?id=" + packageName)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            } catch (e: Exception) {
                toast("您的手机没有安装Android应用市场")

            }

        }

        frame_camera.setOnClickListener {
            // Acp requests camera and storage permissions first. The source dialog appears only in
            // onGranted, and onDenied lists the refused permissions in a toast.
            Acp.getInstance(this).request(
                    AcpOptions.Builder().setPermissions(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                            , Manifest.permission.CAMERA
                            , Manifest.permission.READ_EXTERNAL_STORAGE
                    )
                            .build(),
                    object : AcpListener {
                        override fun onGranted() {

                            val builder = AlertDialog.Builder(this@MineActivity)
                            builder.setItems(photoOptions) { dialog, which ->
                                when (which) {
                                    0 -> openCropPicker()
                                    1 -> openImagePicker()
                                }
                            }.create().show()
                        }

                        override fun onDenied(permissions: List<String>) {
                            Toast.makeText(this@MineActivity, "${permissions}权限拒绝", Toast.LENGTH_SHORT).show()
                        }
                    })


        }

        /**
         * 钱包
         */
        ly_wallet.setOnClickListener {
            val user = UserSession.loadUser()
            // A null user or money counts as 0.0. For example, money 0 gives 0.0, which is not
            // above 0, so the zero-balance toast shows instead of the withdraw dialog.
            val money = user?.money?.toDouble() ?: 0.0
            if (money > 0) {
                val withdrawDialog = AlertDialog.Builder(this@MineActivity)
                .setMessage("顾问在将30分钟内电话与你联系并将提现金额用微信红包的方式发送给你")
                        .setPositiveButton("确认提现") { dialog, which ->

                            RestClient.get().withdrawals().subscribe({
                                toast("提现申请成功，请等待顾问联系您")
                            }, {
                                // Only QuavoRiaThrowable carries a message to show. Other errors are
                                // dropped silently.
                                if (it is QuavoRiaThrowable) {
                                    toast(it.msg)
                                }
                            })

                        }.setNegativeButton("取消") { _, _ -> }
                        .create()
                withdrawDialog.show()
            } else {
                toast("钱包余额为0元")
            }

        }

        /**
         * 分享
         */
        ly_share.setOnClickListener {

            // Only storage permissions are requested here. On grant, shareCode goes to
            // SharedRiskActivity as a JSON string under the "info" extra.
            Acp.getInstance(this).request(
                    AcpOptions.Builder().setPermissions(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                            , Manifest.permission.READ_EXTERNAL_STORAGE
                    )
                            .build(),
                    object : AcpListener {
                        override fun onGranted() {
                            startActivity<SharedRiskActivity>("info" to Gson().toJson(shareCode))
                        }

                        override fun onDenied(permissions: List<String>) {
                            Toast.makeText(this@MineActivity, "${permissions}权限拒绝", Toast.LENGTH_SHORT).show()
                        }
                    })

        }

    }

    private fun showShareDialog() {
        // Shows ShareAppDialog through a fading fragment transaction tagged "df".
        val ft = supportFragmentManager.beginTransaction()
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        val df = ShareAppDialog()
        df.show(ft, "df")
    }

    private fun logoutActivity() {
        // deleteAll inside executeTransaction removes every object in the default Realm in one
        // transaction.
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction {
            realm.deleteAll()
        }
        // closeImClient reads userId from UserSession, so it must run before saveUser(null) clears
        // the session.
        closeImClient()//关闭
        UserSession.saveUser(null)
        PrefsStore.putBoolean(this@MineActivity, PrefsStore.firstLoginKey, false)
        // The stored token is overwritten with an empty string, and the login-related flags are
        // reset to false.
        PrefsStore.putString(this@MineActivity, PrefsStore.tokenKey, "")
        PrefsStore.putBoolean(this@MineActivity, PrefsStore.negligibleKey, false)
        // The login screen is started before ActivityStack.finishAll() so that a screen is already
        // queued when the registered activities are removed.
        startActivity<LoginActivity>()

        ActivityStack.finishAll()
    }

    /**
     * 登出 IM
     */
    private fun closeImClient() {
        val loginUser = UserSession.loadUser()
        val userId = loginUser?.userId
        // The IM client is looked up by the cached userId. The close callback ignores both the
        // client and any error.
        val imClient = AVIMClient.getInstance(userId)
        imClient.close(object : AVIMClientCallback() {
            override fun done(avimClient: AVIMClient?, e: AVIMException?) {

            }
        })
    }

    /**
     * Pairs with pushActivity in onCreate so that ActivityStack no longer holds this finished
     * activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        ActivityStack.remove(this)
    }

    private fun initImageLoader() {
        // Glide loads every path ISNav hands over into the given ImageView.
        ISNav.getInstance().init { context, path, imageView ->
            Glide.with(context).load(path).into(imageView)
        }
    }

    private fun openCropPicker() {
        // The camera capture is cropped with the same cropSize values as the album picker, so both
        // sources give crops of the same shape. The result comes back under requestCameraCode.
        val pickerConfig = ISCameraConfig.Builder()
                .needCrop(true)
                .cropSize(1, 1, 200, 200)
                .build()
        ISNav.getInstance().toCameraActivity(this, pickerConfig, requestCameraCode)
    }

    private fun openImagePicker() {
        // Single selection, no camera tile and cropping turned on. The result comes back under
        // requestAlbumCode as a list holding the chosen path.
        val config = ISListConfig.Builder()
                .multiSelect(false)
                .backResId(R.drawable.abc_ic_ab_back_material)
                .statusBarColor(ContextCompat.getColor(this, android.R.color.white))
                .title("选择图片")
                .titleBgColor(ContextCompat.getColor(this, android.R.color.white))
                .titleColor(ContextCompat.getColor(this, R.color.text_color))
                .cropSize(1, 1, 200, 200)
                .needCrop(true)
                .needCamera(false)
                .build()
        ISNav.getInstance().toListActivity(this, config, requestAlbumCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // path stays null for a cancelled result, a missing intent or another request code, and
        // the empty check below then skips both the preview and the upload.
        var path: String? = null
        if (requestCode == requestCameraCode && resultCode == Activity.RESULT_OK && intent != null) {
            path = intent.getStringExtra("result")
        } else if (requestCode == requestAlbumCode && resultCode == Activity.RESULT_OK && intent != null) {
            val paths = intent.getStringArrayListExtra("result")
            path = paths[0]
        }
        if (!isEmptyText(path)) {
            // The local file is previewed right away, before the upload finishes.
            loadAvatar(path)
            EncodeImageTask().execute(path)
        }
    }

    /**
     * 加载头像
     */
    private fun loadAvatar(path: String?) {
        // It takes either a remote avatar URL from the session user or a local file path from a
        // picker; the options come from AppUtils.createAvatarOptions.
        val options = AppUtils.createAvatarOptions(this)
        Glide.with(this)
                .load(path)
                .apply(options)
                .into(img_head)
    }

    /**
     * 开始上传头像
     */
    private fun startAvatarUpload(value: String) {
        // Called from EncodeImageTask.onPostExecute on the main thread with the Base64 text.
        uploadAvatar(value)

    }

    /**
     * Base64
     */
    internal inner class EncodeImageTask : AsyncTask<String, Void, String>() {

        /**
         * The decode and the JPEG compression at quality 100 run off the main thread.
         * Base64.DEFAULT inserts line breaks into the encoded text.
         */
        override fun doInBackground(vararg params: String?): String {
            val bitmap = BitmapFactory.decodeFile(params[0])
            val output = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output)
            val encodedImage = Base64.encodeToString(output.toByteArray(), Base64.DEFAULT)
            return encodedImage
        }

        override fun onPostExecute(value: String) {
            super.onPostExecute(value)
            // onPostExecute runs on the main thread, so the upload starts from there.
            startAvatarUpload(value)
        }
    }

    /**
     * 上传头像
     */
    private fun uploadAvatar(avatarBase64: String) {

        // On success the user info is fetched again so that the session picks up the server's new
        // avatar. Only QuavoRiaThrowable errors are shown.
        RestClient.get().updateAvatar(avatarBase64)
                .subscribe({
                    loadUserInfo()
                    toast("更换头像成功！")

                }, {
                    if (it is QuavoRiaThrowable) {
                        toast(it.msg)
                    }
                })
    }

    private fun updateUserName(userName: String) {

        // On success it saves the returned user and sets only the name view, without calling
        // refreshProfile.
        RestClient.get().updateUserName(userName).subscribe({
            UserSession.saveUser(it.userInfo)
            txt_name.text = it.userInfo?.realName
            toast("姓名修改成功")

        }, {
            if (it is QuavoRiaThrowable) {
                toast(it.msg)
            }
        })
    }

    /**
     * 加载用户信息
     */
    private fun loadUserInfo() {

        val user = UserSession.loadUser()

        // It uses the cached userId. On success it saves the user, redraws the profile and stores
        // the returned token. Errors go to IgnoreUserInfoError, so the cached profile stays on
        // screen.
        RestClient.get().getUserInfo(user?.userId).subscribe(Action1<UserInfoResponse> {
            UserSession.saveUser(it.userInfo)
            refreshProfile()
            PrefsStore.putString(this@MineActivity, PrefsStore.tokenKey, it.token!!)

        }, IgnoreUserInfoError())

    }

    /**
     * 加载用户分享码
     */
    private fun loadShareCode() {

        RestClient.get().getShareCode().subscribe({
            shareCode = it
            val discount = it.discount ?: 0.0
            // A null discount counts as 0.0. Any value below 1 hides the share row and its
            // divider; for example 0.5 hides them, while 1.0 loads the QR code and shows them.
            if (discount < 1) {
                ly_share.visibility = View.GONE
                line.visibility = View.GONE
            } else {
                Glide.with(this).load(it.qrcodeUrl).into(img_qrcode)
                ly_share.visibility = View.VISIBLE
                line.visibility = View.VISIBLE
            }

        }, IgnoreShareCodeError())
    }

    /**
     * An empty error handler gives the subscription an onError. Without one, RxJava 1 raises
     * OnErrorNotImplementedException when the request fails.
     */
    private class IgnoreUserInfoError : Action1<Throwable> {
        override fun call(t: Throwable?) {
        }
    }

    /**
     * Like IgnoreUserInfoError: a failed share-code request is dropped, so the share row keeps its
     * current visibility and shareCode stays unchanged.
     */
    private class IgnoreShareCodeError : Action1<Throwable> {
        override fun call(t: Throwable?) {
        }
    }
}
