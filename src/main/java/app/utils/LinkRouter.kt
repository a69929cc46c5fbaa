package app.utils

import ai.fxt.app.R
import ai.fxt.app.session.UserSession
import ai.fxt.app.lawyer.ApplicantLawyerActivity
import ai.fxt.app.lawyer.FindLawyerActivity
import ai.fxt.app.lawyer.MyReleaseOrderActivity
import ai.fxt.app.user.BuyProductActivity
import ai.fxt.app.user.WebViewActivity
import ai.fxt.app.data.RxBusUpdateResult
import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import app.info.AppInfo
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity
import java.io.IOException
import java.util.regex.Pattern

object LinkRouter {


    data class OpenAppInfo(var key: String? = null,
                           var value: String? = null)

    /**
     * Holds the pairs from the most recent openQuavoriaApp link and is reset to a fresh list on
     * every parse, while route discards the return value.
     */
    private var openAppParams: ArrayList<OpenAppInfo>? = null

    /**
     * Closing the response releases its connection, and failures are ignored, so the REST call is
     * fire-and-forget.
     */
    class RequestCallback() : Callback {
        override fun onResponse(call: Call, response: Response) {
            response.close()
        }

        override fun onFailure(call: Call, e: IOException) {

        }

    }


    /**
     * 路由
     */
    fun route(context: Context, url: String) {

        // Prefixes are checked in order and only the first match acts, so a link matching none of
        // them does nothing.
        if (url.startsWith("http") || url.startsWith("https")) {
            context.startActivity<WebViewActivity>("url" to url)
        } else if (url.startsWith("fxt://openQuavoriaApp")) {
            parseOpenAppParams(url)
        } else if (url.startsWith("fxt://restRequest")) {
            val restUrl = extractRestUrl(url)

            restUrl?.let {
                // The user's token and ids go only to the app's own API hosts.
                if (!TextUtils.isEmpty(restUrl) && isApiHost(context, restUrl)) {
                    // A new client is built per call, and enqueue runs the request off the calling
                    // thread.
                    val client = OkHttpClient()
                    val requestBuilder = Request.Builder()
                            .url(restUrl)
                            .addHeader("App-Version", AppInfo.getAppVersion(context))
                            .addHeader("UA", AppInfo.getUserAgent(context))
                            .addHeader("DeviceId", AppInfo.getDeviceId(context))
                    val user = UserSession.loadUser()
                    val userId = user?.userId ?: ""
                    requestBuilder.addHeader("Hanukkah-UserId", userId)
                            .addHeader("token", PrefsStore.getString(context, PrefsStore.tokenKey))
                    client.newCall(requestBuilder.build()).enqueue(RequestCallback())
                }
            }
        } else if (url.startsWith("fxt://sendMessage")) {
            // The chat screen sends the text as the user's message.
            val m = Pattern.compile("content=(\\S+)").matcher(url)
            if (m.find()) {
                // The captured text is URL-decoded, so "content=hello%20there" posts "hello
                // there".
                EventBus.getDefault().post(RxBusUpdateResult(RxBusUpdateResult.SEND_MESSAGE, Uri.decode(m.group(1))))
            }
        } else if (url.startsWith("fxt://showDialog")) {
            EventBus.getDefault().post(RxBusUpdateResult(RxBusUpdateResult.SHOW_DIALOG, null))
        } else if (url.startsWith("fxt://openPage")) {

            // The page name may carry an id after "#": "pageName=findLawyerDetail#42" opens
            // ApplicantLawyerActivity with id "42", and an unrecognised name starts nothing.
            val pageName = extractPageName(url)
            pageName?.let {
                val parts = it.split("#")
                when (parts[0]) {
                    "findLawyerForm" -> {
                        context.startActivity<FindLawyerActivity>()
                    }

                    "buyPage" -> {
                        context.startActivity<BuyProductActivity>()
                    }

                    "buyIntroPage" -> {
                        context.startActivity<WebViewActivity>(
                                "url" to context.getString(R.string.introPage_url))
                    }
                    "findLawyerDetail" -> {
                        // A link without "#id" names no request, so nothing opens.
                        val pair = Pair("id", parts.getOrNull(1) ?: return)
                        Log.d("pair-->", pair.toString())
                        context.startActivity<ApplicantLawyerActivity>(pair)
                    }
                    "findLawyerOrders" -> {
                        context.startActivity<MyReleaseOrderActivity>()
                    }

                }


            }

        }
    }

    private fun extractPageName(s: String): String? {
        val p = Pattern.compile("pageName=(\\S+)")
        val m = p.matcher(s)
        return if (m.find()) m.group(1) else null
    }

    private fun isApiHost(context: Context, url: String): Boolean {
        // Only hosts are compared, not scheme or port, and a URL that HttpUrl cannot parse is
        // rejected.
        val host = HttpUrl.parse(url)?.host() ?: return false
        // The listed base URLs are read from string resources, and a match against any one of
        // their hosts is enough.
        return listOf(R.string.fxt_base_url, R.string.victory_base_url, R.string.hanukkah_base_url)
                .any { HttpUrl.parse(context.getString(it))?.host() == host }
    }

    private fun extractRestUrl(s: String): String? {
        val p = Pattern.compile("url=(\\S+)")
        val m = p.matcher(s)
        return if (m.find()) m.group(1) else null
    }

    private fun parseOpenAppParams(s: String): List<OpenAppInfo>? {

        val p = Pattern.compile("openQuavoriaApp\\?(\\S+)")
        val m = p.matcher(s)
        openAppParams = arrayListOf()

        if (m.find()) {
            val params = m.group(1)
            val paramItems = params.split("&")
            paramItems.forEach {
                val temp = it.split("=")
                val openAppInfo = OpenAppInfo()
                openAppInfo.key = temp[0]
                openAppInfo.value = temp[1]
                openAppParams?.add(openAppInfo)
            }

        }

        return openAppParams

    }





}
