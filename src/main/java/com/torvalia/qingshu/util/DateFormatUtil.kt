/*
 * Formats millisecond timestamps for display in the default time zone and locale, showing less
 * detail the closer the time is to now. Other years give "yyyy-MM-dd", other days this year give
 * "MM-dd HH:mm", and today gives only "HH:mm".
 */
package com.torvalia.qingshu.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DateFormatUtil {

    private val formatyyyyMMdd = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    private val formatMMddHHmm = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
    private val formatHHmm = SimpleDateFormat("HH:mm", Locale.getDefault())

    /**
     * @param time 时间戳（毫秒）
     */
    fun format(time: Long): String {
        // The calendar first reads the current year and day-of-year, then is moved to the given
        // time. The year is compared first, so the same day-of-year in another year still gets the
        // full date.
        val calendar = Calendar.getInstance()
        val currentYear = calendar.get(Calendar.YEAR)
        val currentDayOfYear = calendar.get(Calendar.DAY_OF_YEAR)
        calendar.time = Date(time)
        return when {
            currentYear != calendar.get(Calendar.YEAR) -> formatyyyyMMdd.format(calendar.time)
            currentDayOfYear != calendar.get(Calendar.DAY_OF_YEAR) -> formatMMddHHmm.format(calendar.time)
            else -> formatHHmm.format(calendar.time)
        }
    }

    fun formatyyyyMMdd(time: Long): String {
        val calendar = Calendar.getInstance()
        calendar.time = Date(time)
        return formatyyyyMMdd.format(calendar.time)
    }
}
