/*
 * Carries a numeric status code and optional message; code 0 means success.
 */
package ai.fxt.app.network.data

data class Result(var code: Int, var message: String?)
