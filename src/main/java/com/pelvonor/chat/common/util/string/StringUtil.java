package com.pelvonor.chat.common.util.string;

/**
 * Small string helpers.
 */
public class StringUtil {

    private StringUtil() {
    }

    /** True for null, "" and strings made only of whitespace. */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * Weighted length: each ASCII character counts 1, any other character (Chinese, full-width,
     * emoji halves) counts 2. For example "ab中文" gives 6.
     */
    public static int counterChars(String str) {
        if (str == null) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            count += c < 128 ? 1 : 2;
        }
        return count;
    }

    /**
     * Removes every whitespace character (spaces, tabs, line breaks and the full-width space
     * U+3000). Null gives "".
     */
    public static String removeBlanks(String str) {
        if (str == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
