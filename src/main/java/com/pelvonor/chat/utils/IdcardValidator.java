package com.pelvonor.chat.utils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Checks mainland China resident ID card numbers (GB 11643-1999).
 *
 * An 18-digit number is: 6-digit area code, 8-digit birth date yyyyMMdd, 3-digit sequence and a
 * check character (0-9 or X) computed from the first 17 digits (ISO 7064 MOD 11-2). A 15-digit
 * (first generation) number is: area code, birth date yyMMdd in the 1900s and a 3-digit sequence,
 * with no check character.
 */
public class IdcardValidator {

    /** Province-level codes: the first two digits of the area code. */
    private static final Set<String> PROVINCE_CODES = new HashSet<>();

    static {
        String[] codes = {
                "11", "12", "13", "14", "15",
                "21", "22", "23",
                "31", "32", "33", "34", "35", "36", "37",
                "41", "42", "43", "44", "45", "46",
                "50", "51", "52", "53", "54",
                "61", "62", "63", "64", "65",
                "71", "81", "82", "91"
        };
        for (String code : codes) {
            PROVINCE_CODES.add(code);
        }
    }

    /** Weights of the first 17 digits for the check character. */
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};

    /** Check character for each value of (weighted sum mod 11). */
    private static final char[] CHECK_CODES = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};

    private IdcardValidator() {
    }

    /**
     * True when the text is a valid 15- or 18-digit ID number. Surrounding spaces are ignored and
     * a lower-case x is accepted as the check character.
     */
    public static boolean isValidatedAllIdcard(String idcard) {
        if (idcard == null) {
            return false;
        }
        String id = idcard.trim();
        if (id.length() == 15) {
            return isValidate15Idcard(id);
        }
        if (id.length() == 18) {
            return isValidate18Idcard(id);
        }
        return false;
    }

    private static boolean isValidate18Idcard(String id) {
        String first17 = id.substring(0, 17);
        if (!isDigits(first17)) {
            return false;
        }
        if (!PROVINCE_CODES.contains(id.substring(0, 2))) {
            return false;
        }
        int year = Integer.parseInt(id.substring(6, 10));
        int month = Integer.parseInt(id.substring(10, 12));
        int day = Integer.parseInt(id.substring(12, 14));
        if (!isValidBirthDate(year, month, day)) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (first17.charAt(i) - '0') * WEIGHTS[i];
        }
        char expected = CHECK_CODES[sum % 11];
        char actual = Character.toUpperCase(id.charAt(17));
        return expected == actual;
    }

    private static boolean isValidate15Idcard(String id) {
        if (!isDigits(id)) {
            return false;
        }
        if (!PROVINCE_CODES.contains(id.substring(0, 2))) {
            return false;
        }
        int year = 1900 + Integer.parseInt(id.substring(6, 8));
        int month = Integer.parseInt(id.substring(8, 10));
        int day = Integer.parseInt(id.substring(10, 12));
        return isValidBirthDate(year, month, day);
    }

    /** A real calendar date from 1900 up to today. */
    private static boolean isValidBirthDate(int year, int month, int day) {
        if (year < 1900 || month < 1 || month > 12 || day < 1) {
            return false;
        }
        GregorianCalendar calendar = new GregorianCalendar(year, month - 1, 1);
        if (day > calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            return false;
        }
        calendar.set(Calendar.DAY_OF_MONTH, day);
        return !calendar.after(Calendar.getInstance());
    }

    private static boolean isDigits(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return s.length() > 0;
    }
}
