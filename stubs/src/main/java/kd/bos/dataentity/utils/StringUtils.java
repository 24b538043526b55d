// Stand-in for the platform, written from this project's calls.
package kd.bos.dataentity.utils;

import java.util.Collection;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isBlank(Object s) {
        return s == null || s.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object s) {
        return !isBlank(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String join(Collection<?> items, String sep) {
        StringBuilder sb = new StringBuilder();
        for (Object o : items) {
            if (sb.length() > 0) {
                sb.append(sep);
            }
            sb.append(o);
        }
        return sb.toString();
    }

    public static String join(Object[] items, String sep) {
        return join(java.util.Arrays.asList(items), sep);
    }

    public static String[] split(String s, String sep) {
        return org.apache.commons.lang3.StringUtils.split(s, sep);
    }
}
