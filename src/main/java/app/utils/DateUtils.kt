/*
 * Parses timestamps in datePattern as UTC and turns dates into day strings, relative Chinese
 * phrases or raw elapsed milliseconds. parseIsoDate and formatIsoToDay share the pattern. The
 * relative and elapsed helpers measure against the current clock, so the same date gives different
 * text over time.
 */
package app.utils

import android.annotation.SuppressLint
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

object DateUtils {

    /**
     * Z expects a numeric offset, e.g. "2020-01-02T03:04:05.678+0800".
     */
    private val datePattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"

    fun String.parseIsoDate(): Date?{
        val dateFormat = SimpleDateFormat(datePattern)
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        var date: Date? = null
        try {
            // Any parse failure is swallowed, so the extension returns null for text that does not
            // match.
            date = dateFormat.parse(this)
        } catch (e: Exception) {

        }

        return date;
    }


    fun Date.formatTimeAgo(): String {
        return formatRelativeOrDate(this,"yyyy-MM-dd HH:mm")

    }




    private fun formatRelativeOrDate(date: Date?, format: String): String {
        var dateString = ""
        if (null != date) {
            // The absolute difference makes future dates read like past ones. For example, 800 ms
            // gives "刚刚", 59,999 ms gives "59秒前", 90,000 ms gives "1分钟前", and 5 hours gives
            // "5小时前". A day or more falls through to the date format in the device's default time
            // zone.
            val elapsedMillis = Math.abs(System.currentTimeMillis() - date.time)
            if (elapsedMillis < 60000) {
                val seconds = elapsedMillis / 1000
                if (seconds == 0.toLong()) {
                    dateString = "刚刚"
                } else dateString = "${seconds}秒前"

            } else if (60000 <= elapsedMillis && 3600000 > elapsedMillis) {
                val minutes = elapsedMillis / 60 / 1000
                dateString = "${minutes}分钟前"
            } else if (3600000 <= elapsedMillis && 86400000 > elapsedMillis) {
                val hours = elapsedMillis / 3600 / 1000
                dateString = "${hours}小时前"
            } else {
                dateString = SimpleDateFormat(format).format(date).toString()
            }
        }
        return dateString
    }


    fun Date.formatElapsedMillis(): String {
        return elapsedMillisSince(this)

    }


    private fun elapsedMillisSince(date: Date?): String {
        // A null date yields an empty string; otherwise the millisecond difference becomes text,
        // e.g. "1500".
        val elapsedMillis = date?.let { Math.abs(System.currentTimeMillis() - it.time) }
                ?: ""

        return elapsedMillis.toString()

    }


    @SuppressLint("SimpleDateFormat")
    fun formatIsoToDay(text: String?):String {
        val dateFormat = SimpleDateFormat(datePattern)
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")

        // Null or unparsable text gives an empty day.
        val date = try { dateFormat.parse(text) } catch (e: Exception) { return "" }

        // The day is rendered in the device's default time zone, so "2020-01-01T20:00:00.000+0000"
        // shows as 2020-01-02 on a device set to UTC+8.
        val format = SimpleDateFormat("yyyy-MM-dd")
        return format.format(date)
    }


}
