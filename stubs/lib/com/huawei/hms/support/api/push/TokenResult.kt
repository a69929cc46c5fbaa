// Stand-in for Huawei HMS (com.huawei.hms.support.api.push.TokenResult): answer to a token request. Tokens arrive
// through PushReceiver.onToken; without HMS the request is refused.
package com.huawei.hms.support.api.push

class TokenResult(val retCode: Int)
