/*
 * Builds strings of the requested length by drawing each character uniformly from the 62 digits
 * and letters of alphaNumericChars with java.util.Random. A length of 0 or less gives an empty
 * string.
 */
package app.utils

import java.util.Random

object RandomStrings {

    private val alphaNumericChars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
    private val alphaChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
    private val digitChars = "0123456789"

    /**
     * generates a random string of length
     *
     */
    fun randomString(length: Int): String {
        val buf = StringBuffer()
        val rnd = Random()

        for (i in 0 until length) {
            // nextInt(62) returns 0 to 61, so every index lands inside the character string.
            buf.append(alphaNumericChars[rnd.nextInt(alphaNumericChars.length)])
        }
        return buf.toString()
    }

}
