// Stand-in for Huawei HMS (com.huawei.hms.api.ConnectionResult): why a connection failed.
package com.huawei.hms.api

class ConnectionResult(val errorCode: Int) {
    companion object {
        const val SERVICE_MISSING = 1
    }
}
