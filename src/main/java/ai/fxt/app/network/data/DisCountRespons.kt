/*
 * The payload of queryDiscount. It is nullable, and defaults to 0 when not passed.
 */
package ai.fxt.app.network.data

data class DisCountRespons(var discount: Int? = 0)
