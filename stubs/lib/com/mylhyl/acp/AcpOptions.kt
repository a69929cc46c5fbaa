// Stand-in for Acp (com.mylhyl.acp.AcpOptions): the permissions to ask for.
package com.mylhyl.acp

class AcpOptions private constructor(val permissions: List<String>) {

    class Builder {
        private var permissions: List<String> = emptyList()

        fun setPermissions(vararg permissions: String): Builder = apply { this.permissions = permissions.toList() }

        fun build(): AcpOptions = AcpOptions(permissions)
    }
}
