package util

import ai.fxt.app.base.App
import ai.fxt.app.wxapi.WeixinConfig
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * The two WeChat share targets (a chat, the timeline) and the API object that shares to them.
 */
object WeChatShare {

    fun sessionScene(): String = "wechat_session"

    fun timelineScene(): String = "wechat_timeline"

    fun api(): IWXAPI? {
        val api = WXAPIFactory.createWXAPI(App.instance(), WeixinConfig.APPID, false)
        api.registerApp(WeixinConfig.APPID)
        return api
    }
}
