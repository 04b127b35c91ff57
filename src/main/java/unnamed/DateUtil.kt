/*
 * Formats millisecond timestamps with SimpleDateFormat patterns and parses them back, using the
 * device's default time zone and locale.
 */
package unnamed

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

object DateUtil {
    fun formatMillis(time: Long, format: String): String =
        SimpleDateFormat(format).format(Date(time))

    /**
     * Same as formatMillis: time is read as milliseconds.
     */
    fun formatEpoch(time: Long, format: String): String =
        SimpleDateFormat(format).format(Date(time))

    /**
     * Returns epoch milliseconds as a decimal string, or an empty string when the text does not
     * match.
     */
    fun parseToMillis(date: String, format: String): String {
        return try {
            val sdf = SimpleDateFormat(format)
            val strDate = sdf.parse(date)
            strDate.time.toString()
        } catch (e: ParseException) {
            e.printStackTrace()
            ""
        }
    }
}
