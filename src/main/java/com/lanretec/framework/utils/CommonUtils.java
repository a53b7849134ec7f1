package com.lanretec.framework.utils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Pattern;

/** Static string and lookup helpers. */
public class CommonUtils {

    /**
     * Replaces each {n} with args[n]. Any other brace text, an index without an argument and
     * markup opened by a backslash (\{P^8}) is copied unchanged. Quotes are plain characters.
     */
    public static String format(String pattern, Object[] args) {
        StringBuilder sb = new StringBuilder(pattern.length() + 16);
        int n = pattern.length();
        for (int i = 0; i < n; i++) {
            char c = pattern.charAt(i);
            if (c == '\\' && i + 1 < n && pattern.charAt(i + 1) == '{') {
                sb.append("\\{");
                i++;
                continue;
            }
            if (c == '{') {
                int end = i + 1;
                while (end < n && Character.isDigit(pattern.charAt(end))) {
                    end++;
                }
                if (end > i + 1 && end < n && pattern.charAt(end) == '}' && end - i < 10) {
                    int index = Integer.parseInt(pattern.substring(i + 1, end));
                    if (args != null && index < args.length) {
                        sb.append(args[index]);
                        i = end;
                        continue;
                    }
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Splits at every sep, keeping empty tokens ("a;;b" gives 3 parts, "a;" gives "a" and "").
     * Null or "" gives an empty array. Tokens are not trimmed.
     */
    public static String[] split(String s, char sep) {
        if (s == null || s.length() == 0) {
            return new String[0];
        }
        return s.split(Pattern.quote(String.valueOf(sep)), -1);
    }

    /** Replaces every occurrence of find. */
    public static String replace(String s, String find, String repl) {
        return s.replace(find, repl);
    }

    public static String replace(String s, String find, char repl) {
        return s.replace(find, String.valueOf(repl));
    }

    public static String replace(String s, char find, String repl) {
        return s.replace(String.valueOf(find), repl);
    }

    /** The value whose key equals key ignoring case, or null. */
    public static Object hashtableGetIgnoreCase(Hashtable h, String key) {
        Object value = h.get(key);
        for (Enumeration e = h.keys(); value == null && e.hasMoreElements();) {
            Object k = e.nextElement();
            if (key.equalsIgnoreCase(k.toString())) {
                value = h.get(k);
            }
        }
        return value;
    }

    /** Index of the first element equal to v, or -1. */
    public static int findIndex(int[] arr, int v) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == v) {
                return i;
            }
        }
        return -1;
    }

    public static int findIndex(String[] arr, String v) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i].equals(v)) {
                return i;
            }
        }
        return -1;
    }
}
