// Stand-in for Huawei HMS (com.huawei.hms.support.api.push.HuaweiPush): the push API entry points.
package com.huawei.hms.support.api.push

import com.huawei.hms.api.Api

object HuaweiPush {
    @JvmField
    val PUSH_API = Api("HuaweiPush.API")

    @JvmField
    val HuaweiPushApi = HuaweiPushApi()
}
