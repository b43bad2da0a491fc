/*
 * Small string helpers used by the Java code.
 */
package unnamed;

public final class StringHelper {
    private StringHelper() {
    }

    public static CharSequence trim(String s) {
        return s.trim();
    }

    public static String trimEnd(String s, char c) {
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == c) end--;
        return s.substring(0, end);
    }

    public static boolean contains(CharSequence s, char c) {
        return s.toString().indexOf(c) >= 0;
    }

    /** The text before the first c, or the whole string when c is absent. */
    public static String substringBefore(String s, char c) {
        int i = s.indexOf(c);
        return i < 0 ? s : s.substring(0, i);
    }
}
