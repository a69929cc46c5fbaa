/*
 * Bus event that carries an untyped updateType key, an optional obj payload and an ack flag; the
 * companion strings are predefined keys.
 */
package ai.fxt.app.data

 class RxBusUpdateResult @JvmOverloads constructor(var updateType: Any, var obj: Any?, var ack: Boolean = true) {

    companion object {
        val PAY_SUCCESS:String = "pay_success"
        val PAY_FAILED: String = "pay_failed"
        val USER_LOGOUT: String = "LOGOUT"
        val UPDATECONVERSATION: String = "UPDATECONVERATION"
        val SHARESUCCESS: String = "SHARESUCCESS"
        val SHOW_DIALOG: String = "SHOW_DIALOG"
        val SEND_MESSAGE: String = "SEND_MESSAGE"
        val RELOAD_SHORTCUTS: String = "RELOAD_SHORTCUTS"
        val SEND_MESSAGE_WITH_PARENTID: String = "SEND_MESSAGE_WITH_PARENTID"
    }
}
