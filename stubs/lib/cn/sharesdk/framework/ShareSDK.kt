// Stand-in for ShareSDK (cn.sharesdk.framework.ShareSDK): looks up a share platform by name.
package cn.sharesdk.framework

object ShareSDK {
    @JvmStatic
    fun getPlatform(name: String): Platform = Platform(name)
}
