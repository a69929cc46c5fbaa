/*
 * Hosts the home screen: a two-page pager of conversation and question fragments kept in step with
 * a tab row, a navigation drawer built from the stored user, and push registration. onCreate sets
 * up the pager, listeners, drawer, a loading popup and push, in that order. onResume refetches the
 * user, saves it through UserSession and redraws the drawer from that saved copy. A new avatar
 * goes from the picker through onActivityResult to an AsyncTask that encodes the file as Base64
 * JPEG, then to an upload that refetches the user. Logout clears the Realm data, the session and
 * the token, and an EventBus event can also trigger it, so the registration in initPager is paired
 * with unregistration in onDestroy.
 */
package ai.fxt.app.home

import ai.fxt.app.R
import ai.fxt.app.session.UserSession
import ai.fxt.app.base.BaseActivity
import ai.fxt.app.data.RxBusUpdateResult
import ai.fxt.app.data.UserInfo
import ai.fxt.app.dialogview.PaymentDialog
import ai.fxt.app.dialogview.ShareAppDialog
import ai.fxt.app.dialogview.SharedCouponActivity
import ai.fxt.app.network.RestClient
import ai.fxt.app.network.QuavoRiaThrowable
import ai.fxt.app.network.data.WechatPayResponse
import ai.fxt.app.user.BuyProductActivity
import ai.fxt.app.user.CouponListActivity
import ai.fxt.app.user.LoginActivity
import ai.fxt.app.user.UpdateUserInfoActivity
import ai.fxt.app.user.WebViewActivity
import ai.fxt.app.wxapi.WeixinConfig
import app.info.AppInfo
import app.info.KeyboardHelper
import app.utils.AppUtils
import app.utils.DateUtils
import app.utils.HuaweiRomChecker
import app.utils.PrefsStore
import helper.StatusBarUtils
import widget.NoScrollViewPager

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.NavigationView
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v4.widget.DrawerLayout
import android.util.Base64
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import com.avos.avoscloud.im.v2.AVIMClient
import com.avos.avoscloud.im.v2.AVIMException
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.huawei.hms.api.ConnectionResult
import com.huawei.hms.api.HuaweiApiAvailability
import com.huawei.hms.api.HuaweiApiClient
import com.huawei.hms.support.api.client.PendingResult
import com.huawei.hms.support.api.client.ResultCallback
import com.huawei.hms.support.api.push.HuaweiPush
import com.huawei.hms.support.api.push.TokenResult
import com.mylhyl.acp.Acp
import com.mylhyl.acp.AcpListener
import com.mylhyl.acp.AcpOptions
import com.xiaomi.market.sdk.XiaomiUpdateAgent
import com.xiaomi.mipush.sdk.MiPushClient
import com.yuyh.library.imgsel.ISNav
import com.yuyh.library.imgsel.common.ImageLoader
import com.yuyh.library.imgsel.config.ISCameraConfig
import com.yuyh.library.imgsel.config.ISListConfig

import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.realm.Realm

import java.io.ByteArrayOutputStream
import java.lang.reflect.Field

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

/**
 * Implements PaymentDialog.PaymentCallback so that a PaymentDialog opened by showPaymentDialog can
 * pass its WeChat or Alipay order data back here for payment.
 */
class FxtHomeActivity : BaseActivity(), PaymentDialog.PaymentCallback {
    /**
     * Anyone can read this, but it is set only in initPager, before the adapter exists. getItem
     * force-unwraps it, so the adapter must never be queried before initPager runs.
     */
    var conversationFragment: FxtConversationListFragment? = null
        private set
    var questionFragment: MyQuestionFragment? = null
        private set
    /**
     * Holds the last fragment that getItem returned. For any position other than 0 or 1, getItem
     * returns this same fragment again.
     */
    private var currentFragment: Fragment? = null

    // region HomePagerAdapter
    inner class HomePagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        /**
         * FragmentPagerAdapter calls this only when no fragment with the pager's tag exists for
         * that position yet. It returns the instances initPager prepared; for example, position 1
         * gives questionFragment.
         */
        override fun getItem(position: Int): Fragment {
            currentFragment = when (position) {
                0 -> conversationFragment
                1 -> questionFragment
                else -> currentFragment
            }
            return currentFragment!!
        }

        /**
         * Fixed at two pages, which matches the two tabs whose positions the tab listener passes
         * to setCurrentItem.
         */
        override fun getCount(): Int {
            return 2
        }

    }
    // endregion

    private var lastBackPressTime = 0L

    /**
     * A full-screen popup built in initLoadingPopup, shown once in onWindowFocusChanged and
     * dismissed in onDestroy. Other classes can read it, but only this class sets it.
     */
    var loadingPopup: PopupWindow? = null
        private set
    /**
     * Guard flag that makes the first-focus block in onWindowFocusChanged run only once per
     * activity instance.
     */
    private var isShowPopWindow = false
    /**
     * True only when all four permissions checked on first focus are granted. Only then does the
     * update check run.
     */
    private var hasPerm = false
    /**
     * Built only on the EMUI path in connectHuaweiPush and null otherwise. The resolution branch
     * of onActivityResult force-unwraps it.
     */
    private var huaweiApiClient: HuaweiApiClient? = null

    /**
     * setContentView must come first, because every later step looks up views in this layout.
     * initPager also registers for EventBus here, and onDestroy undoes that.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_home)
        StatusBarUtils.setTransparent(this)
        val tabLayout = findViewById<TabLayout>(R.id.tabLayout)
        // Posting waits until after the first layout pass, when the tab strip already holds its
        // tab child views that setTabPadding resizes.
        tabLayout.post {
            setTabPadding(tabLayout, 40f, 40f)
        }
        initPager()
        setupListeners()
        initDrawer()
        initLoadingPopup()
        initPushService()
    }

    /**
     * Returns null, so this screen supplies no toolbar title.
     */
    override fun getToolbarTitle(): String? {
        return null
    }

    override fun onResume() {
        super.onResume()
        // Runs each time the screen comes back to the front, including after the profile, coupon
        // or purchase screens started from here close. This keeps the balance, VIP label and
        // header current.
        fetchUserInfo()
    }

    private fun initPager() {
        EventBus.getDefault().register(this)
        // The key is "fxt" followed by the version name, so each app version gets its own flag;
        // for example, version 2.1.0 writes "fxt2.1.0" as true.
        PrefsStore.putBoolean(this, "fxt" + AppInfo.getVersionName(this), true)
        // Defaults to false, so the guide mask shows until the user taps it once. The mask
        // listener in setupListeners then stores true.
        val isShowMask = PrefsStore.getBoolean(this, "SHOWMASK", false)
        if (isShowMask) {
            findViewById<LinearLayout>(R.id.ly_mask).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.ly_mask).visibility = View.VISIBLE
        }
        // 会话列表. After a recreation the pager's restored fragments (tagged by the pager's id and
        // position) are the ones shown, so they are taken over.
        conversationFragment = supportFragmentManager.findFragmentByTag("android:switcher:${R.id.view_pager}:0")
                as FxtConversationListFragment? ?: FxtConversationListFragment()
        questionFragment = supportFragmentManager.findFragmentByTag("android:switcher:${R.id.view_pager}:1")
                as MyQuestionFragment? ?: MyQuestionFragment()
        // The adapter must be set after both fragments are assigned, because getItem force-unwraps
        // whichever one it returns.
        findViewById<NoScrollViewPager>(R.id.view_pager).adapter = HomePagerAdapter(supportFragmentManager)
        findViewById<NoScrollViewPager>(R.id.view_pager).setScanScroll(true)
    }

    /**
     * Hides the VIP label when the member flag in prefs is true. If the flag is missing it
     * defaults to false, so the label shows.
     */
    private fun updateVipVisibility() {
        if (PrefsStore.getBoolean(this, PrefsStore.memberKey, false)) {
            findViewById<TextView>(R.id.txtVip).setVisibility(View.GONE)
        } else {
            findViewById<TextView>(R.id.txtVip).setVisibility(View.VISIBLE)
        }
    }

    // region 侧边栏
    private var headerImageView: ImageView? = null
    /**
     * These header views stay null until initDrawer looks them up. updateHeaderViews uses safe
     * calls on them, except on headerImageView, which it force-unwraps.
     */
    private var txtName: TextView? = null
    private var txtCompany: TextView? = null
    private var txtEndDate: TextView? = null
    private var txtMoney: TextView? = null
    /**
     * Sets up the picker's image loader, finds the header views, draws them once from the stored
     * user, then attaches a click handler to each drawer entry.
     */
    private fun initDrawer() {
        // The picker's image loader must be set before any picker opens, and a picker can open
        // from the avatar tap that is wired below.
        initImageLoader()
        val headerView = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        headerImageView = headerView.findViewById<ImageView>(R.id.headerImageView)
        txtName = headerView.findViewById<TextView>(R.id.txtName)
        txtCompany = headerView.findViewById<TextView>(R.id.txtCompany)
        txtEndDate = headerView.findViewById<TextView>(R.id.txtEndDate)
        txtMoney = headerView.findViewById<TextView>(R.id.txtMoney)
        val txtVersion = headerView.findViewById<TextView>(R.id.txtVersion)
        val txtCoupon = headerView.findViewById<TextView>(R.id.txtDrawerCoupon)
        val txtWallet = headerView.findViewById<TextView>(R.id.txtDrawerWallet)
        val txtInvite = headerView.findViewById<TextView>(R.id.txtDrawerInvite)
        val txtShare = headerView.findViewById<TextView>(R.id.txtDrawerShare)
        val txtContact = headerView.findViewById<TextView>(R.id.txtDrawerContact)
        val txtEvaluate = headerView.findViewById<TextView>(R.id.txtDrawerEvaluate)
        val txtLogout = headerView.findViewById<TextView>(R.id.txtDrawerLogout)
        val lyUser = headerView.findViewById<LinearLayout>(R.id.lyUser)
        txtVersion.setText("法小淘V" + AppInfo.getVersionName(this))
        // Draws right away from whatever user is already stored. fetchUserInfo redraws the header
        // when the network reply arrives.
        updateHeaderViews()
        lyUser.setOnClickListener { startActivity<UpdateUserInfoActivity>() }
        txtCoupon.setOnClickListener { startActivity<CouponListActivity>() }
        txtWallet.setOnClickListener {
            // With no stored openId, the wallet is treated as not yet bound, and the user is
            // offered WeChat authorization. Otherwise a withdrawal is attempted.
            val userInfo = UserSession.loadUser()
            if (isEmptyText(userInfo?.openId)) {
                alert("提现将绑定微信钱包，然后将全部提现金额打到你的微信钱包中") {
                    positiveButton("去绑定") {
                        startWechatLogin()
                    }
                    negativeButton("暂不") {

                    }
                }.show()

            } else {
                // The balance is read again from the stored user. A null balance becomes 0.0, so
                // it counts as an empty wallet and no request is sent.
                val money = UserSession.loadUser()?.money
                val amount = money?.toDouble()?:0.0
                if (amount > 0) {
                    // On success the user is refetched so the drawer shows the new balance. Only
                    // QuavoRiaThrowable errors show their message; any other failure is dropped
                    // silently.
                    RestClient.get().withdrawals()
                            .subscribe(
                                    {
                                        fetchUserInfo()
                                        AlertDialog.Builder(this)
                                                .setMessage("已提现到你的微信钱包中，请注意查收")
                                                .setPositiveButton("确认") { dialog, which ->

                                                }
                                                .create().show()
                                    },

                                    {
                                        if (it is QuavoRiaThrowable) {
                                            toast(it.msg)
                                        }
                                    })
                } else {
                    toast("钱包余额为0元")
                }
            }
        }
        txtInvite.setOnClickListener(View.OnClickListener {
            // Both storage permissions must be granted before SharedCouponActivity opens. If any
            // is denied, a toast lists the denied permission names.
            Acp.getInstance(this).request(AcpOptions.Builder()
                    .setPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    .build(), object : AcpListener {
                override fun onGranted() {
                    startActivity<SharedCouponActivity>()
                }

                override fun onDenied(permissions: MutableList<String>) {
                    Toast.makeText(this@FxtHomeActivity , permissions.toString() + "权限拒绝", Toast.LENGTH_SHORT).show()
                }

            })
        })
        txtShare.setOnClickListener {
            // Sharing needs WeChat. The drawer is closed first so the share dialog appears over
            // the home screen rather than behind an open drawer.
            if (AppUtils.isWeChatInstalled(this@FxtHomeActivity)) {
                findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()
                showShareAppDialog()
            } else {
                AppUtils.showMessageDialog(this@FxtHomeActivity, "未安装微信，下载安装微信app后即可分享")
            }
        }
        txtContact.setOnClickListener { AppUtils.openWeChat(this) }
        txtEvaluate.setOnClickListener {
            try {
                val uri = Uri.parse("market://details?id=" + packageName)
                val it = Intent(Intent.ACTION_VIEW, uri)
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(it)
            } catch (e: Exception) {
                toast("您的手机没有安装Android应用市场")
            }
        }
        // Tapping the avatar asks for permissions first, then offers camera or album.
        headerImageView?.setOnClickListener { view -> showAvatarPicker() }
        // local logout runs whether the server logout succeeds or fails, so a network error cannot
        // stop the user from signing out.
        txtLogout.setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setMessage("你确定退出法小淘吗？").setPositiveButton("确定") { view, whichButton ->
                RestClient.get().logout()
                        .subscribe(
                                {
                                    logout()
                                },
                                {
                                    logout()
                                })
            }
                    .setNegativeButton("取消", { view, whichButton ->

                    })
            builder.create().show()
        }
    }

    /**
     * headerImageView is force-unwrapped, so this must only be called after initDrawer has
     * assigned it. Each field loads the stored user again.
     */
    @SuppressLint("SetTextI18n")
    private fun updateHeaderViews() {
        // The user is read from the stored JSON each time, so stored prefs, not the last network
        // object, drive the drawer.
        Glide.with(applicationContext).load(UserSession.loadUser()?.avatarUrl).apply(AppUtils.createAvatarOptions(this)).into(headerImageView!!)
        txtName?.text = UserSession.loadUser()?.realName
        txtCompany?.text = UserSession.loadUser()?.companyName
        txtMoney?.text = "${UserSession.loadUser()?.money}元"
        updateMembershipDate()
    }


    /**
     * GlideImageLoader is given to the picker so its image lists load through Glide.
     */
    private fun initImageLoader() {
        ISNav.getInstance().init(GlideImageLoader())
    }

    /**
     * Whether the date row shows depends on the start date, but the text it shows comes from the
     * end date, formatted to a day by DateUtils.formatIsoToDay.
     */
    private fun updateMembershipDate() {
        val userInfo = UserSession.loadUser()
        if (!isEmptyText(userInfo?.membershipStartDate)) {
            txtEndDate?.visibility = View.VISIBLE
            txtEndDate?.text = "VIP有效期至：" + DateUtils.formatIsoToDay(UserSession.loadUser()?.membershipEndDate)
        } else {
            txtEndDate?.visibility = View.GONE
        }
    }

    // 通过微信授权绑定账号
    private fun startWechatLogin() {
        // Registers the WeChat app id, then sends an OAuth request with the snsapi_userinfo scope.
        // The state value is sent along, and WeChat echoes it back in its reply.
        val api = com.tencent.mm.opensdk.openapi.WXAPIFactory.createWXAPI(this, WeixinConfig.APPID, false)
        api.registerApp(WeixinConfig.APPID)
        val req = com.tencent.mm.opensdk.modelmsg.SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = "fxt_wx_login"
        api.sendReq(req)
    }

    private fun fetchUserInfo() {
        // Uses the stored user id to ask for fresh user info. Errors go to IgnoreErrorConsumer, so
        // on failure the drawer keeps its old data.
        RestClient.get().getUserInfo(UserSession.loadUser()?.userId)
                .subscribe(
                        {
                            // The new user info is stored before updateHeaderViews runs, because
                            // that method reads the user from this stored JSON.
                            UserSession.saveUser(it.userInfo)
                            updateVipVisibility()
                            updateHeaderViews()
                        },
                        { IgnoreErrorConsumer.accept(it) }
                )
    }
    // endregion

    private fun showShareAppDialog() {
        // Shows the share dialog with a fade transition under the fragment tag "df".
        val newFragment = ShareAppDialog()
        val ft = supportFragmentManager.beginTransaction()
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        newFragment.show(ft, "df")
    }

    /**
     * The order of these items matters: showAvatarPicker maps index 0 to the camera and index 1 to
     * the album.
     */
    val photoOptions = arrayOf("拍照", "相册")
    private fun showAvatarPicker() {
        // Storage and camera permissions are requested together before either option is offered,
        // even though the album path does not use the camera.
        Acp.getInstance(this).request(AcpOptions.Builder()
                .setPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                .build(), object : AcpListener {
            override fun onGranted() {
                val builder = AlertDialog.Builder(this@FxtHomeActivity)
                builder.setItems(photoOptions) { dialog, which ->
                    when (which) {
                        0 -> pickCroppedImage()
                        1 -> pickImageWithStyle()
                        else -> {
                        }
                    }
                }
                val dialog = builder.create()
                dialog.show()
            }

            override fun onDenied(permissions: MutableList<String>) {
                Toast.makeText(this@FxtHomeActivity, permissions.toString() + "权限拒绝", Toast.LENGTH_SHORT).show()
            }
        })
    }

    // 拍照并裁剪头像
    private fun pickCroppedImage() {
        // Opens the camera with a 1:1 crop that outputs 200x200. The cropped path comes back under
        // ADD_PHOTO_REQ as a single string extra named "result".
        val config = ISCameraConfig.Builder().needCrop(true).cropSize(1, 1, 200, 200).build()
        ISNav.getInstance().toCameraActivity(this, config, ADD_PHOTO_REQ)
    }

    // 从相册选择头像
    private fun pickImageWithStyle() {
        // Opens a single-select album with no camera tile and the same 1:1, 200x200 crop. The path
        // comes back under ADD_AVATAR_REQ as a string list, and only the first entry is used.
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
        ISNav.getInstance().toListActivity(this, config, ADD_AVATAR_REQ)
    }

    // region 推送

    private fun initPushService() {
        // On EMUI devices, push goes through the HMS client. On every other device, the MiPush
        // registration id is sent to the server instead.
        if (HuaweiRomChecker.isEmuiRom()) {
            connectHuaweiPush()
        } else {
            registerXiaomiPush()
        }
    }

    /**
     * When the client connects, it requests a push token. If the connection fails, the failure
     * listener may start a resolution screen under huaweiResolveRequestCode, and onActivityResult
     * handles its outcome.
     */
    private fun connectHuaweiPush() {
        // create an instance of HuaweiApiClient.
        huaweiApiClient = HuaweiApiClient.Builder(this)
                .addApi(HuaweiPush.PUSH_API)
                .addConnectionCallbacks(object : HuaweiApiClient.ConnectionCallbacks {
                    override fun onConnected() {
                        // HMS is connected.
                        Log.d("HuaWei", "HuaweiApiClient 连接成功")
                        fetchPushToken()
                    }

                    override fun onConnectionSuspended(i: Int) {
                        // HMS is disconnected.
                        Log.d("HuaWei", "HuaweiApiClient 连接断开")
                    }
                })
                .addOnConnectionFailedListener(connectionFailedListener)
                .build()
        // connect to HMS.
        huaweiApiClient?.connect(this)
    }

    private fun submitAvatar(avatarBase64: String) {

        updateAvatar(avatarBase64)

    }

    /**
     * On success the user is refetched, so the server's avatarUrl replaces the local preview the
     * next time the header redraws. Only QuavoRiaThrowable errors reach the user, as a toast.
     */
    private fun updateAvatar(avatarBase64: String) {
        RestClient.get().updateAvatar(avatarBase64)
                .subscribe(
                        {
                            fetchUserInfo()
                            toast("更换头像成功！")
                        },
                        {
                            if (it is QuavoRiaThrowable) {
                                toast(it.msg)
                            }
                        })
    }

    /**
     * These three request codes are distinct, so onActivityResult can tell the HMS resolution
     * apart from the two picker results.
     */
    private val huaweiResolveRequestCode = 10000
    private val ADD_PHOTO_REQ = 1000
    private val ADD_AVATAR_REQ = 2000
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // (Huawei) 通过id为intent.extra.RESULT的extra字段获取错误码。当错误码为0时，表示问题已解决。
        if (requestCode == huaweiResolveRequestCode) {
            if (Activity.RESULT_OK == resultCode) {
                // If data is present but the extra is missing, getIntExtra returns the default 0,
                // which counts as resolved. If data is null, errCode is null and the code falls to
                // the unknown-code branch.
                val errCode = data?.getIntExtra("intent.extra.RESULT", 0)
                if (errCode !== null && errCode == 0) {
                    // 表示问题已解决
                    Log.d("HuaWei", "错误成功解决")
                    // 解决后，再次连接服务
                    if (!huaweiApiClient?.isConnecting!! && !huaweiApiClient?.isConnected!!) {
                        huaweiApiClient?.connect(this)
                    }
                } else if (errCode !== null && errCode == 13) {
                    // (Huawei) 错误已被用户取消
                    Log.d("HuaWei", "解决错误过程被用户取消")
                } else if (errCode !== null && errCode == 8) {
                    // (Huawei) 发生内部错误，重试可以解决
                    Log.d("HuaWei", "发生内部错误，重试可以解决")
                } else {
                    // (Huawei) 未知返回码
                    Log.d("HuaWei", "未知返回码")
                }
            } else {
                // (Huawei) 调用解决方案发生错误
                Log.d("HuaWei", "调用解决方案发生错误")
            }
        } else {
            // A cancelled result or null data gives a null path, so no preview is drawn and
            // nothing is uploaded.
            val imagePath: String? = when (requestCode) {
                ADD_PHOTO_REQ -> {
                    if (resultCode == Activity.RESULT_OK && data != null) data.getStringExtra("result") else null
                }
                ADD_AVATAR_REQ -> {
                    if (resultCode == Activity.RESULT_OK && data != null) data.getStringArrayListExtra("result")[0] else null
                }
                else -> null
            }
            // The picked file shows in the header at once, while encoding and upload run
            // separately through ImageEncodeTask off the main thread.
            if (!isEmptyText(imagePath)) {
                Glide.with(this).load(imagePath).apply(AppUtils.createAvatarOptions(this)).into(headerImageView!!)
                ImageEncodeTask().execute(imagePath)
            }
        }
    }
    // endregion

    private val connectionFailedListener = object : HuaweiApiClient.OnConnectionFailedListener {
        override fun onConnectionFailed(result: ConnectionResult) {
            Log.d("HuaWei", "HuaweiApiClient连接失败，错误码：" + result?.errorCode)
            val instance = HuaweiApiAvailability.getInstance()
            // Only errors that the user can resolve get a resolution screen. The call is posted to
            // the main looper so it runs on the main thread whichever thread called this listener.
            if (instance.isUserResolvableError(result.errorCode)) {
                val errorCode = result.errorCode
                Handler(mainLooper).post(object : Runnable {
                    override fun run() {
                        HuaweiApiAvailability.getInstance().resolveError(this@FxtHomeActivity, errorCode, huaweiResolveRequestCode)
                    }
                })
            }
        }
    }

    /**
     * getToken returns a pending result. TokenResultCallback is then attached to that same pending
     * result.
     */
    private fun fetchPushToken() {
        val tokenResult = HuaweiPush.HuaweiPushApi.getToken(huaweiApiClient)
        tokenResult.setResultCallback(TokenResultCallback(tokenResult))
    }

    /**
     * Keeps the PendingResult it was created for. onResult starts a new thread that calls await on
     * that pending result; the TokenResult passed in is not read.
     */
    internal class TokenResultCallback(private val tokenResult: PendingResult<*>) : ResultCallback<TokenResult> {
        override fun onResult(result: TokenResult) {
            handleTokenResult(result)
        }

        private fun handleTokenResult(result: TokenResult) {
            // 在后台线程中等待 token 结果
            Thread(Runnable {
                tokenResult.await()
            }).start()
        }
    }

    /**
     * Sends the MiPush registration id with null as the second argument. Both success and failure
     * are ignored.
     */
    private fun registerXiaomiPush() {
        val regId = MiPushClient.getRegId(this)
        RestClient.get().pushIdentity(regId, null)
            .subscribe({ NoOpAction.run() }, { SilentErrorConsumer.accept(it) })
    }

    /**
     * Runs only from onWindowFocusChanged, and only after all four checked permissions are
     * granted.
     */
    private fun checkXiaomiUpdate() {
        XiaomiUpdateAgent.update(this)
    }

    // region 工具方法


    private fun setTabPadding(tabLayout: TabLayout, leftDip: Float, rightDip: Float) {
        // Uses reflection on TabLayout's private "mTabStrip" field. If that field does not exist,
        // NoSuchFieldException is caught and the tabs keep their default layout.
        val tabStrip: Field
        try {
            tabStrip = tabLayout.javaClass.getDeclaredField("mTabStrip")
            tabStrip.isAccessible = true
            var ll_tab: LinearLayout? = null
            try {
                ll_tab = tabStrip.get(tabLayout) as LinearLayout
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            }

            // Converts dp to pixels with the system display metrics; for example, 40dp at density
            // 3.0 gives 120px.
            val left = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, leftDip, Resources.getSystem().displayMetrics).toInt()
            val right = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rightDip, Resources.getSystem().displayMetrics).toInt()

            val childCount = ll_tab!!.childCount
            for (i in 0 until childCount) {
                val child = ll_tab.getChildAt(i)
                child.setPadding(0, 0, 0, 0)
                // Each tab gets zero width and weight 1, so the tabs split the strip equally. The
                // margins then inset each tab on both sides.
                val params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                params.leftMargin = left
                params.rightMargin = right
                child.layoutParams = params
                child.invalidate()
            }
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }

    }


    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // isShowPopWindow makes this block run only on the first focus gain. By then the window is attached,
        // so the popup can anchor to view_top.
        if (hasFocus && !isShowPopWindow) {
            isShowPopWindow = true
            loadingPopup?.showAsDropDown(findViewById<View>(R.id.view_top))
            hasPerm = AppUtils.checkPermissions(this, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.RECORD_AUDIO,
                    android.Manifest.permission.READ_PHONE_STATE)
            if (hasPerm) {
                checkXiaomiUpdate()
            }
            // Refreshes the conversation fragment's chat history once, together with the
            // first-focus popup.
            conversationFragment?.refreshChatHistory()
        }
    }

    /**
     * The tab listener and the pager listener drive each other. The loop stops because selecting a
     * tab that is already selected is reported as a reselection, and the reselection handler does
     * nothing.
     */
    fun setupListeners() {
        // Tapping the mask stores SHOWMASK as true, so initPager keeps the mask hidden from then
        // on.
        findViewById<LinearLayout>(R.id.ly_mask).setOnClickListener {
            PrefsStore.putBoolean(this, "SHOWMASK", true)
            it.visibility = View.GONE
        }

        findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener{
            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                // A null tab falls back to page 0.
                findViewById<NoScrollViewPager>(R.id.view_pager).setCurrentItem(tab?.position?:0)
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

        })

        findViewById<ImageView>(R.id.slidingMenu).setOnClickListener(View.OnClickListener {
            findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(Gravity.LEFT)
        })
        // Hides the keyboard before opening the intro page in WebViewActivity, passing the URL
        // from resources under "url".
        findViewById<TextView>(R.id.txtVip).setOnClickListener(View.OnClickListener {
            KeyboardHelper.hideKeyboard(this@FxtHomeActivity, this.findViewById<View>(R.id.txtVip))
            startActivity<WebViewActivity>("url" to resources.getString(R.string.introPage_url))
        })
        findViewById<NoScrollViewPager>(R.id.view_pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                findViewById<TabLayout>(R.id.tabLayout).getTabAt(position)?.select()
            }
        })
    }

    /**
     * Order matters. connectImClient reads the stored user, so it must run before the session
     * is cleared a few lines below. The stored token is blanked before LoginActivity is started.
     */
    fun logout() {
        connectImClient()
        // RealmLogoutTransaction deletes every object in the default realm inside one transaction.
        // The instance is closed after the transaction.
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction(RealmLogoutTransaction(realm))
        realm.close()
        UserSession.saveUser(null)
        PrefsStore.putString(this, PrefsStore.tokenKey, "")
        StatusBarUtils.reset()
        // Starts LoginActivity without finishing this activity.
        startActivity<LoginActivity>()
    }

    /**
     * Opens the IM client for the stored user id. OpenClientCallback then closes it as soon as the
     * open completes. Nothing happens if there is no stored user id.
     */
    private fun connectImClient() {
        val userInfo = UserSession.loadUser()
        if (!isEmptyText(userInfo?.userId)) {
            val client = AVIMClient.getInstance(userInfo?.userId)
            client.open(OpenClientCallback())
        }
    }


    /**
     * Closes the client whenever the open call reports a non-null client, whether or not it also
     * reports an error. The close result is ignored.
     */
    class OpenClientCallback : AVIMClientCallback() {
        override fun done(client: AVIMClient?, e: AVIMException?) {
            client?.close(CloseClientCallback())
        }
        class CloseClientCallback : AVIMClientCallback() {
            override fun done(client: AVIMClient?, e: AVIMException?) {
            }
        }
    }

    /**
     * The popup fills the screen in both directions. Its content view is inflated with no parent.
     */
    private fun initLoadingPopup() { // 初始化 loading popup
        val view = LayoutInflater.from(this).inflate(R.layout.loading_pop, null)
        loadingPopup = PopupWindow(this)
        loadingPopup?.contentView = view
        loadingPopup?.width = ViewGroup.LayoutParams.MATCH_PARENT
        loadingPopup?.height = ViewGroup.LayoutParams.MATCH_PARENT
    }


    // endregion


    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Two back presses within 2000 ms exit the app. For example, a press at t shows the toast;
        // a second press at t+1500 finishes and exits, while one at t+2500 only shows the toast
        // again. Both paths return true to consume the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.action == KeyEvent.ACTION_DOWN) {
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                toast("再按一次退出程序")
                lastBackPressTime = System.currentTimeMillis()
            } else {
                finish()
                System.exit(0)
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Unregistering here pairs with the EventBus registration in initPager, so the bus holds no
     * reference to a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        StatusBarUtils.release(this)
        loadingPopup?.dismiss()
    }

    /**
     * Loads picker images by path with Glide, with no extra options.
     */
    class GlideImageLoader : ImageLoader {

        override fun displayImage(context: Context, path: String, imageView: ImageView) {
            Glide.with(context).load(path).into(imageView)
        }
    }

    /**
     * It is an inner class so that the post-execute step can call the activity's submitAvatar.
     */
    inner class ImageEncodeTask : AsyncTask<String, Void, String>() {

        override fun doInBackground(vararg params: String): String {

            return compressToBase64(*params)
        }

        override fun onPostExecute(base64: String) {
            onImageEncoded(base64)
        }

        /**
         * Decodes the file, compresses it as a JPEG at quality 100, then Base64-encodes it.
         * Base64.DEFAULT inserts a line break every 76 output characters.
         */
        protected fun compressToBase64(vararg params: String): String {
            val bitmap = BitmapFactory.decodeFile(params[0])
            val bos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)
            val imgBytes = bos.toByteArray()
            return Base64.encodeToString(imgBytes, Base64.DEFAULT)
        }

        /**
         * Runs on the main thread through onPostExecute and hands the encoded image to the upload.
         */
        protected fun onImageEncoded(base64: String) {
            super.onPostExecute(base64)
            submitAvatar(base64)
        }

    }

    /**
     * Deletes everything from the realm given at construction. In logout, that is the same
     * instance executeTransaction runs on.
     */
    internal class RealmLogoutTransaction(private val realm: Realm) : Realm.Transaction {

        override fun execute(transactionRealm: Realm) {
            realm.deleteAll()
        }
    }

    /**
     * Forwards each field of the WeChat pay response, unchanged, to sendWeChatPay.
     */
    override fun onWechatPaid(it: WechatPayResponse) {
        sendWeChatPay(it.appId, it.partnerId, it.prepayId, it.packageInfo, it.nonceStr, it.timestamp, it.sign)
    }

    override fun onAlipayOrderInfo(orderInfo: String) {
        payAlipay(orderInfo)
    }

    /**
     * Passes messageId to the dialog as the "messageId" argument and shows it with a fade
     * transition under the tag "pay".
     */
    fun showPaymentDialog(messageId: String) {
        val newFragment = PaymentDialog()
        val ft = supportFragmentManager?.beginTransaction()
        ft?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        val args = Bundle()
        args.putString("messageId", messageId)
        newFragment.arguments = args
        newFragment.show(ft, "pay")
    }


    /**
     * Drops the error without any action; registerXiaomiPush uses it.
     */
    object SilentErrorConsumer : Consumer<Throwable> {
        override fun accept(it: Throwable) {
        }
    }


    /**
     * Drops the error without any action; fetchUserInfo uses it.
     */
    object IgnoreErrorConsumer : Consumer<Throwable> {
        override fun accept(it: Throwable) {
        }
    }

    object NoOpAction : Action {
        override fun run() {
        }
    }

    /**
     * Runs on the main thread. For USER_LOGOUT, obj 3 forces an immediate logout, and obj 4 asks
     * the user to buy, with cancel leading to logout. Any other obj, and any other update type, is
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun logOutMsg(event: RxBusUpdateResult) {
        when (event.updateType) {
            RxBusUpdateResult.USER_LOGOUT -> {
                if (event.obj == 3){
                    toast("请重新登录")
                    logout()
                    return
                }
                if (event.obj == 4){
                    AlertDialog.Builder(this)
                            .setMessage("尚未购买365服务")
                            .setPositiveButton("去购买") { dialog, which ->
                                startActivity<BuyProductActivity>("from" to BuyProductActivity.FROM_HOME)
                            }
                            .setNegativeButton("取消") { dialog, which ->
                                logout()
                            }
                            .create().show()
                    return
                }

                return
            }
        }
    }
}
