// Stand-in for Huawei HMS (com.huawei.hms.api.Api): names an API a client is built with.
package com.huawei.hms.api

class Api(val name: String)
