/*
 * Holds one entry in a list of lawyer orders, with its content, creation date, applicant count and
 * region.
 */
package ai.fxt.app.network.data

/**
 * The read and order status flags default to false; every other field defaults to null.
 */
data class LawyerOrderInfo(var id: String? = null,
                           var content: String? = null,
                           var readStatus: Boolean = false,
                           var orderStatus: Boolean = false,
                           var createDate: String? = null,
                           var applyNum:Int? = null,
                           var provinceName:String? = null,
                           var cityName:String? = null
)
