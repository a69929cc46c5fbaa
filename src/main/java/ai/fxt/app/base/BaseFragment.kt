/*
 * Provides a base fragment that inflates its layout once and returns that same root view on later
 * onCreateView calls. It runs initData only on the first onActivityCreated, and records page
 * statistics whenever getPageName returns non-null. A map caches findViewById results and is
 * emptied in onDestroyView. It also builds an upload configuration, and turns payment result
 * messages into a toast and, on success, an EventBus event.
 */
package ai.fxt.app.base

import ai.fxt.app.alipay.PayResult
import ai.fxt.app.data.RxBusUpdateResult
import android.os.Bundle
import android.os.Message
import android.support.annotation.LayoutRes
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bugtags.library.Bugtags
import com.xiaomi.mistatistic.sdk.MiStatInterface
import org.jetbrains.anko.toast
import org.greenrobot.eventbus.EventBus
import java.util.HashMap

abstract class BaseFragment : Fragment() {

    /**
     * This is not reset in onDestroyView, so a recreated view hierarchy reuses this same inflated
     * view.
     */
    private var rootView: View? = null
    private var initialized: Boolean = false
    private var viewCache: HashMap<Int, View?>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (rootView == null) {
            rootView = inflater.inflate(getLayoutId(), container, false)
        }
        if (getPageName() != null) {
            MiStatInterface.recordCountEvent("pageOpen", getPageName())
        }
        return rootView
    }

    @LayoutRes
    abstract fun getLayoutId(): Int

    open fun getPageName(): String? {
        return null
    }

    abstract fun initData(savedInstanceState: Bundle?)

    override fun onResume() {
        super.onResume()
        Bugtags.onResume(this)
        if (getPageName() != null) {
            MiStatInterface.recordPageStart(activity, getPageName())
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This guards initData so it runs once per fragment instance, even when onActivityCreated
        // is called again for a new view.
        if (!initialized) {
            initData(savedInstanceState)
        }
        initialized = true
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    fun isStringEmpty(str: String?): Boolean {
        return android.text.TextUtils.isEmpty(str)
    }


    /**
     * Looks the id up in the cache first and falls back to findViewById on the fragment's view. It
     * returns null without caching while no view exists, and a cached null is looked up again on
     * the next call.
     */
    open fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap<Int, View?>()
        }
        var cachedView: View? = viewCache!![id]
        if (cachedView == null) {
            var foundView: View? = null
            view?.let {
                foundView = it.findViewById(id)
                viewCache!!.put(id, foundView)
                cachedView = viewCache!![id]
            }
        }
        return cachedView
    }


    open fun clearViewCache() {
        viewCache?.clear()
    }


    fun buildImageConfig(): com.qiniu.android.storage.Configuration {
        // Sizes are in bytes: 524288 is 512 KiB per chunk, and 1048576 (1 MiB) is the value passed
        // as the upload threshold.
        return com.qiniu.android.storage.Configuration.Builder()
                .chunkSize(524288)
                .putThreshhold(1048576)
                .connectTimeout(10)
                .useHttps(true)
                .responseTimeout(60)
                .zone(com.qiniu.android.common.AutoZone.autoZone)
                .build()
    }

    private val payHandler: PayResultHandler = PayResultHandler()
    private inner class PayResultHandler : android.os.Handler() {
        override fun handleMessage(msg: Message) {
            // The message object must be a Map of strings, and any other type fails this cast.
            val payResult = PayResult(msg.obj as Map<String, String>)
            val resultStatus = payResult.getResultStatus();
            // 判断resultStatus 为9000则代表支付成功
            if (android.text.TextUtils.equals(resultStatus, "9000")) {
                activity?.let {
                    it.toast("支付成功")
                }
                EventBus.getDefault().post(RxBusUpdateResult(RxBusUpdateResult.PAY_SUCCESS, null))
            } else {
                activity?.let {
                    it.toast("支付失败，请重试")
                }
            }
        }
    }
}
