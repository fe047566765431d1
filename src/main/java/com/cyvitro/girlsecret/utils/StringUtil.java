package com.cyvitro.girlsecret.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * String helpers.
 */
public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isEmptyOrWhitespace(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * Two nulls are equal; a null and a non-null are not.
     */
    public static boolean equalsIgnoreCase(String a, String b) {
        if (a == null) {
            return b == null;
        }
        return a.equalsIgnoreCase(b);
    }

    /**
     * Cuts s to at most max characters, marking the cut with "...". Null gives "".
     */
    public static String ellipStr(String s, int max) {
        if (s == null) {
            return "";
        }
        if (s.length() <= max) {
            return s;
        }
        return s.substring(0, max) + "...";
    }

    /**
     * Null becomes "".
     */
    public static String makeSafe(String s) {
        return s == null ? "" : s;
    }

    /**
     * The items' toString() joined by sep; null gives "".
     */
    public static String join(Collection<?> items, String sep) {
        if (items == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        Iterator<?> it = items.iterator();
        while (it.hasNext()) {
            sb.append(it.next());
            if (it.hasNext()) {
                sb.append(sep);
            }
        }
        return sb.toString();
    }

    /**
     * Splits at each literal occurrence of sep (not a regex); "a.b" with "." gives {"a", "b"}.
     * Null gives an empty array.
     */
    public static String[] split(String s, String sep) {
        if (s == null) {
            return new String[0];
        }
        if (isEmpty(sep)) {
            return new String[]{s};
        }
        List<String> parts = new ArrayList<String>();
        int start = 0;
        int index;
        while ((index = s.indexOf(sep, start)) >= 0) {
            parts.add(s.substring(start, index));
            start = index + sep.length();
        }
        parts.add(s.substring(start));
        return parts.toArray(new String[parts.size()]);
    }

    /**
     * Removes leading and trailing whitespace; null gives "".
     */
    public static String strip(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Removes every trailing occurrence of end: rstrip("a//", "/") gives "a".
     */
    public static String rstrip(String s, String end) {
        if (s == null) {
            return "";
        }
        if (isEmpty(end)) {
            return s;
        }
        while (s.endsWith(end)) {
            s = s.substring(0, s.length() - end.length());
        }
        return s;
    }

    /**
     * The items of s split at sep, in order, without repeats; trim trims each item. Empty items
     * are left out.
     */
    public static Set<String> string2Set(String s, String sep, boolean trim) {
        Set<String> set = new LinkedHashSet<String>();
        for (String item : split(s, sep)) {
            if (trim) {
                item = item.trim();
            }
            if (item.length() > 0) {
                set.add(item);
            }
        }
        return set;
    }
}
