/*
 * Formats the current moment with the caller's SimpleDateFormat, whose pattern, zone and locale
 * decide the text.
 */
package im.lepu.babamu.util

import java.text.SimpleDateFormat
import java.util.Date

object TimeUtils {

    /**
     * The current time in the given format, e.g. "2019-03-08" for "yyyy-MM-dd".
     */
    fun getNowString(format: SimpleDateFormat): String {
        return format.format(Date())
    }
}
