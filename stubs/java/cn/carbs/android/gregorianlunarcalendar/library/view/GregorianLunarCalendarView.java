/* Stand-in for GregorianLunarCalendar (cn.carbs.android, not served): year/month/day NumberPickers in Gregorian or lunar mode
 * (lunar dates converted with android.icu.util.ChineseCalendar); the picked day is read back as a Gregorian date. */
package cn.carbs.android.gregorianlunarcalendar.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import cn.carbs.android.gregorianlunarcalendar.library.data.ChineseCalendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class GregorianLunarCalendarView extends LinearLayout {
    private static final int MIN_YEAR = 1901, MAX_YEAR = 2099;
    private static final int LUNAR_EPOCH = 2637; // ICU extended year = Gregorian-style year + 2637
    private static final String[] LUNAR_MONTHS = {"正月", "二月", "三月", "四月", "五月", "六月", "七月", "八月", "九月", "十月", "冬月", "腊月"};
    private static final String[] DAY_TENS = {"初", "十", "廿", "三"};
    private static final String[] DAY_UNITS = {"十", "一", "二", "三", "四", "五", "六", "七", "八", "九"};

    private final NumberPicker yearPicker, monthPicker, dayPicker;
    private final Calendar current = Calendar.getInstance();
    private boolean gregorian = true;
    private List<int[]> lunarMonths = new ArrayList<>(); // {month 0-11, leap 0/1} of the shown lunar year

    public GregorianLunarCalendarView(Context context) {
        this(context, null);
    }

    public GregorianLunarCalendarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GregorianLunarCalendarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        yearPicker = addPicker(context);
        monthPicker = addPicker(context);
        dayPicker = addPicker(context);
        NumberPicker.OnValueChangeListener listener = (picker, oldVal, newVal) -> onPicked(picker);
        yearPicker.setOnValueChangedListener(listener);
        monthPicker.setOnValueChangedListener(listener);
        dayPicker.setOnValueChangedListener(listener);
        init(Calendar.getInstance(), true);
    }

    private NumberPicker addPicker(Context context) {
        NumberPicker picker = new NumberPicker(context);
        picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return picker;
    }

    /** Shows the Gregorian date of calendar, in Gregorian or lunar terms. */
    public void init(Calendar calendar, boolean isGregorian) {
        current.setTimeInMillis(calendar.getTimeInMillis());
        current.set(Calendar.HOUR_OF_DAY, 12);
        int year = Math.max(MIN_YEAR + 1, Math.min(MAX_YEAR - 1, current.get(Calendar.YEAR)));
        current.set(Calendar.YEAR, year);
        gregorian = isGregorian;
        refresh();
    }

    public void toGregorianMode() {
        gregorian = true;
        refresh();
    }

    public void toLunarMode() {
        gregorian = false;
        refresh();
    }

    public CalendarData getCalendarData() {
        return new CalendarData(new ChineseCalendar(current));
    }

    public static class CalendarData {
        private final Calendar calendar;

        CalendarData(Calendar calendar) {
            this.calendar = calendar;
        }

        public Calendar getCalendar() {
            return calendar;
        }
    }

    private void refresh() {
        if (gregorian) {
            String[] years = new String[MAX_YEAR - MIN_YEAR + 1];
            for (int i = 0; i < years.length; i++) years[i] = (MIN_YEAR + i) + "年";
            String[] months = new String[12];
            for (int i = 0; i < 12; i++) months[i] = (i + 1) + "月";
            String[] days = new String[current.getActualMaximum(Calendar.DAY_OF_MONTH)];
            for (int i = 0; i < days.length; i++) days[i] = (i + 1) + "日";
            show(yearPicker, years, current.get(Calendar.YEAR) - MIN_YEAR);
            show(monthPicker, months, current.get(Calendar.MONTH));
            show(dayPicker, days, current.get(Calendar.DAY_OF_MONTH) - 1);
        } else {
            android.icu.util.ChineseCalendar lunar = lunar();
            int year = lunar.get(android.icu.util.ChineseCalendar.EXTENDED_YEAR) - LUNAR_EPOCH;
            lunarMonths = monthsOf(year);
            String[] years = new String[MAX_YEAR - MIN_YEAR + 1];
            for (int i = 0; i < years.length; i++) years[i] = (MIN_YEAR + i) + "年";
            String[] months = new String[lunarMonths.size()];
            int monthIndex = 0;
            for (int i = 0; i < months.length; i++) {
                int[] m = lunarMonths.get(i);
                months[i] = (m[1] == 1 ? "闰" : "") + LUNAR_MONTHS[m[0]];
                if (m[0] == lunar.get(android.icu.util.ChineseCalendar.MONTH)
                        && m[1] == lunar.get(android.icu.util.ChineseCalendar.IS_LEAP_MONTH)) {
                    monthIndex = i;
                }
            }
            String[] days = new String[lunar.getActualMaximum(android.icu.util.ChineseCalendar.DAY_OF_MONTH)];
            for (int i = 0; i < days.length; i++) days[i] = lunarDay(i + 1);
            show(yearPicker, years, year - MIN_YEAR);
            show(monthPicker, months, monthIndex);
            show(dayPicker, days, lunar.get(android.icu.util.ChineseCalendar.DAY_OF_MONTH) - 1);
        }
    }

    private void onPicked(NumberPicker picker) {
        int year = MIN_YEAR + yearPicker.getValue();
        int day = dayPicker.getValue() + 1;
        if (gregorian) {
            current.set(Calendar.DAY_OF_MONTH, 1);
            current.set(Calendar.YEAR, year);
            current.set(Calendar.MONTH, monthPicker.getValue());
            current.set(Calendar.DAY_OF_MONTH, Math.min(day, current.getActualMaximum(Calendar.DAY_OF_MONTH)));
        } else {
            int[] month = lunarMonths.get(monthPicker.getValue());
            if (picker == yearPicker) {
                // Keep the same month in the new year; a leap month falls back to the ordinary one.
                List<int[]> months = monthsOf(year);
                int[] match = null;
                for (int[] m : months) {
                    if (m[0] == month[0] && m[1] == month[1]) match = m;
                }
                month = match != null ? match : new int[]{month[0], 0};
            }
            android.icu.util.ChineseCalendar lunar = lunarDate(year, month[0], month[1], 1);
            int max = lunar.getActualMaximum(android.icu.util.ChineseCalendar.DAY_OF_MONTH);
            lunar = lunarDate(year, month[0], month[1], Math.min(day, max));
            current.setTimeInMillis(lunar.getTimeInMillis());
        }
        current.set(Calendar.HOUR_OF_DAY, 12);
        refresh();
    }

    private android.icu.util.ChineseCalendar lunar() {
        android.icu.util.ChineseCalendar lunar = new android.icu.util.ChineseCalendar();
        lunar.setTimeInMillis(current.getTimeInMillis());
        return lunar;
    }

    private static android.icu.util.ChineseCalendar lunarDate(int year, int month, int leap, int day) {
        android.icu.util.ChineseCalendar lunar = new android.icu.util.ChineseCalendar();
        lunar.clear();
        lunar.set(android.icu.util.ChineseCalendar.EXTENDED_YEAR, year + LUNAR_EPOCH);
        lunar.set(android.icu.util.ChineseCalendar.MONTH, month);
        lunar.set(android.icu.util.ChineseCalendar.IS_LEAP_MONTH, leap);
        lunar.set(android.icu.util.ChineseCalendar.DAY_OF_MONTH, day);
        lunar.set(android.icu.util.ChineseCalendar.HOUR_OF_DAY, 12);
        lunar.getTimeInMillis();
        return lunar;
    }

    /** The months of a lunar year in order, a leap month after its ordinary one. */
    private static List<int[]> monthsOf(int year) {
        List<int[]> months = new ArrayList<>();
        android.icu.util.ChineseCalendar lunar = lunarDate(year, 0, 0, 1);
        while (lunar.get(android.icu.util.ChineseCalendar.EXTENDED_YEAR) == year + LUNAR_EPOCH) {
            months.add(new int[]{lunar.get(android.icu.util.ChineseCalendar.MONTH),
                    lunar.get(android.icu.util.ChineseCalendar.IS_LEAP_MONTH)});
            lunar.add(android.icu.util.ChineseCalendar.MONTH, 1);
        }
        return months;
    }

    private static String lunarDay(int day) {
        if (day == 10) return "初十";
        if (day == 20) return "二十";
        if (day == 30) return "三十";
        return DAY_TENS[day / 10] + DAY_UNITS[day % 10];
    }

    private static void show(NumberPicker picker, String[] labels, int index) {
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(labels.length - 1);
        picker.setDisplayedValues(labels);
        picker.setValue(Math.max(0, Math.min(labels.length - 1, index)));
    }
}
