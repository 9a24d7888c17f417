/* Stand-in for GregorianLunarCalendar (cn.carbs.android, not served): the picked date; its Gregorian fields give the day in the solar calendar. */
package cn.carbs.android.gregorianlunarcalendar.library.data;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ChineseCalendar extends GregorianCalendar {
    public ChineseCalendar(Calendar calendar) {
        super(calendar.getTimeZone());
        setTimeInMillis(calendar.getTimeInMillis());
    }
}
