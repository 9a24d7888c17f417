package com.tencent.qcloud.timchat.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Time labels for the conversation list.
 */
public class TimeUtil {

    private TimeUtil() {
    }

    /**
     * Label for a message time given in milliseconds: "HH:mm" today, "昨天 HH:mm" yesterday,
     * "MM-dd" earlier this year and "yyyy-MM-dd" before that. A value too small to be
     * milliseconds (below 10^11, i.e. a seconds timestamp) is read as seconds.
     */
    public static String getTimeStrMill(long timeMillis) {
        if (timeMillis > 0 && timeMillis < 100000000000L) {
            timeMillis *= 1000L;
        }
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(timeMillis);
        Calendar now = Calendar.getInstance();
        Date date = new Date(timeMillis);

        if (sameDay(time, now)) {
            return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
        }
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (sameDay(time, yesterday)) {
            return "昨天 " + new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
        }
        if (time.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            return new SimpleDateFormat("MM-dd", Locale.getDefault()).format(date);
        }
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date);
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
