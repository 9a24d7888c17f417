package com.torvalia.qingshu.util

import org.junit.Assert.assertEquals
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class DateFormatUtilTest {

    private fun pattern(p: String, time: Long) = SimpleDateFormat(p, Locale.getDefault()).format(time)

    @Test
    fun formatPicksThePatternByHowFarTheTimeIsFromToday() {
        val now = Calendar.getInstance()
        val today = now.timeInMillis
        assertEquals(pattern("HH:mm", today), DateFormatUtil.format(today))

        val otherDay = (now.clone() as Calendar).apply {
            add(Calendar.DAY_OF_YEAR, if (get(Calendar.DAY_OF_YEAR) > 1) -1 else 1)
        }.timeInMillis
        assertEquals(pattern("MM-dd HH:mm", otherDay), DateFormatUtil.format(otherDay))

        // same day of the year, but another year
        val lastYear = (now.clone() as Calendar).apply { add(Calendar.YEAR, -1) }.timeInMillis
        assertEquals(pattern("yyyy-MM-dd", lastYear), DateFormatUtil.format(lastYear))
    }
}
