// Stand-in for ShareSDK (cn.sharesdk.wechat.friends.Wechat): the WeChat chat platform's name.
package cn.sharesdk.wechat.friends

object Wechat {
    const val NAME = "Wechat"
}
