// Stand-in for ShareSDK (cn.sharesdk.wechat.moments.WechatMoments): the WeChat Moments platform's name.
package cn.sharesdk.wechat.moments

object WechatMoments {
    const val NAME = "WechatMoments"
}
