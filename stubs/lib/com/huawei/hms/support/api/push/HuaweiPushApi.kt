// Stand-in for Huawei HMS (com.huawei.hms.support.api.push.HuaweiPushApi): asks HMS for a push token.
package com.huawei.hms.support.api.push

import com.huawei.hms.api.ConnectionResult
import com.huawei.hms.api.HuaweiApiClient
import com.huawei.hms.support.api.client.PendingResult

class HuaweiPushApi internal constructor() {
    /** Only a connected client can ask; here none ever connects, so the answer is SERVICE_MISSING. */
    fun getToken(client: HuaweiApiClient?): PendingResult<TokenResult> =
            PendingResult(TokenResult(if (client != null && client.isConnected) 0 else ConnectionResult.SERVICE_MISSING))
}
