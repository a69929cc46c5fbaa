package ai.fxt.app.data

 /**
  * This isn't a data class, so two instances are equal only when identical.
  */
 class RxBusUpdateResult(var updateType: Any, var obj: Any?) {

    companion object {
        val PAY_SUCCESS:String = "pay_success"
        val PAY_FAILED: String = "pay_failed"
        val USER_LOGOUT: String = "LOGOUT"
        val UPDATECONVERSATION: String = "UPDATECONVERATION"
        val SHARESUCCESS: String = "SHARESUCCESS"
    }
}
