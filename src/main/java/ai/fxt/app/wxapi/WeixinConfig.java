/*
 * Holds the WeChat app id that WXEntryActivity passes to createWXAPI and registerApp.
 */
package ai.fxt.app.wxapi;

public class WeixinConfig {

    // 微信开放平台审核通过的应用APPID
    public static final String APPID = "YOUR_WECHAT_APP_ID";

}
