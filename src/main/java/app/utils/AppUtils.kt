/*
 * Groups stateless helpers for phone-number checks, dialing, simple alert dialogs, Glide request
 * options, permission checks and HTML parsing. The service dialog's positive button runs
 * CallHotlineListener, which dials a fixed number through dialPhone, while the message dialog's
 * button only closes it. openWeChat falls back to showMessageDialog when the package manager has
 * no launch intent.
 */
package app.utils

import ai.fxt.app.R
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.Html
import android.text.Spanned
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import org.jetbrains.anko.dip
import java.util.regex.Pattern

object AppUtils {


    /**
     * Accepts an 11-digit number starting with 1, e.g. "13800000000", or a 10-digit number
     * starting 400 whose fourth digit is 0, 1, 6, 7, 8 or 9, e.g. "4001234567", while "4002234567"
     * fails both patterns.
     */
    fun isPhoneNumber(phone: String?): Boolean {

        val mobilePattern = Pattern.compile("^[1][0-9]{10}$")
        val hotlinePattern = Pattern.compile("^400[016789]\\d{6}$")

        val mobileMatcher = mobilePattern.matcher(phone)
        val hotlineMatcher = hotlinePattern.matcher(phone)
        return mobileMatcher.matches() || hotlineMatcher.matches()
    }


    fun isWeChatInstalled(context: Context): Boolean {

        val pkgManager = context.packageManager // 获取packagemanager
        // Scans every installed package for the exact name com.tencent.mm, and the flag 0 requests
        // no extra package details.
        val pinfo = pkgManager.getInstalledPackages(0)
        if (pinfo != null) {
            for (i in pinfo.indices) {
                val pn = pinfo[i].packageName
                if (pn == "com.tencent.mm") {
                    return true
                }
            }
        }
        return false


    }

    /**
     * The empty handlers still close the dialog, since an AlertDialog button dismisses it after
     * its listener runs.
     */
    private object OkListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {

        }
    }


    private class CallHotlineListener(private val context: Context) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            dialPhone(context, "4000000000")
        }
    }

    private object DismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {

        }
    }


    /**
     * ACTION_DIAL only opens the dialer with the number filled in and does not place the call.
     */
    fun dialPhone(context: Context, phoneNum: String) {
        val intent = Intent(Intent.ACTION_DIAL)
        val data = Uri.parse("tel:" + phoneNum)
        intent.data = data
        context.startActivity(intent)
    }


    fun showMessageDialog(context: Context, msg: String) {
        AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton("好的", AppUtils.OkListener)
                .create().show()
    }

    fun showServiceDialog(ctx: Context) {
        AlertDialog.Builder(ctx)
                .setMessage("联系客服400-000-0000")
                .setPositiveButton("拨打", CallHotlineListener(ctx))
                .setNegativeButton("取消", AppUtils.DismissListener)
                .create().show()
    }


    @SuppressLint("CheckResult")
    fun createAvatarOptions(context: Context): RequestOptions {
        val requestOption = RequestOptions()
        requestOption.placeholder(R.drawable.icon_mine)
        requestOption.centerCrop()
        // The 100dp corner radius is converted to pixels for the current screen density before the
        // cropped image is rounded.
        requestOption.transform(RoundedCorners(context.dip(100)))

        return requestOption
    }

    @SuppressLint("CheckResult")
    fun createLauncherOptions(): RequestOptions {
        val requestOption = RequestOptions()
        requestOption.placeholder(R.mipmap.ic_launcher)
        return requestOption
    }

    fun openWeChat(context: Context) {
        val intent = context.packageManager.getLaunchIntentForPackage("com.tencent.mm")
        if (intent == null) {
            showMessageDialog(context, "未安装微信，下载安装微信app后即可联系客服")
        } else {
            context.startActivity(intent)
        }
    }

    fun checkPermissions(context: Context, vararg permissions: String): Boolean {
        // all returns true for an empty permissions list, so a call with no permissions reports
        // them as granted.
        return permissions.all { android.support.v4.content.ContextCompat.checkSelfPermission(context, it) == android.content.pm.PackageManager.PERMISSION_GRANTED }
    }

    fun parseHtml(s: String?): Spanned {
        // From API 24 the flag-taking overload is used, and FROM_HTML_MODE_LEGACY keeps the older
        // overload's block spacing.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(s)
        }
    }
}
