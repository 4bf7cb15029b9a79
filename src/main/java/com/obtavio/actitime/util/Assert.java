/*
 * Precondition checks that throw IllegalArgumentException; each overload tests all its arguments
 * and fails if any one of them fails.
 */
package com.obtavio.actitime.util;

/**
 * Assert <p>
 * use this class to test method precondition (parameters)
 * - check if parameter is not null
 */
public class Assert {
    
    /**
     * The message lists every argument in brackets, so a failing notNull("a", null) reports
     * "[a][null]" and this single-argument form always reports "[null]".
     */
    public static void notNull(Object o) {
        if (o == null)
            throw new IllegalArgumentException(Format(new Object[]{o}));
    }

    public static void notNull(Object o1, Object o2) {
        if ((o1 == null) || (o2 == null))
            throw new IllegalArgumentException(Format(new Object[]{o1, o2}));
    }

    public static void notNull(Object o1, Object o2, Object o3) {
        if ((o1 == null) || (o2 == null) || (o3 == null))
            throw new IllegalArgumentException(Format(new Object[]{o1, o2, o3}));
    }

    public static void notNull(Object o1, Object o2, Object o3, Object o4) {
        if ((o1 == null) || (o2 == null) || (o3 == null) || (o4 == null))
            throw new IllegalArgumentException(Format(new Object[]{o1, o2, o3, o4}));
    }

    public static void notNull(Object o1, Object o2, Object o3, Object o4, Object o5) {
        if ((o1 == null) || (o2 == null) || (o3 == null) || (o4 == null) || (o5 == null))
            throw new IllegalArgumentException(Format(new Object[]{o1, o2, o3, o4, o5}));
    }

    /**
     * check if String object is not null or empty
     */
    public static void notEmpty(String s) {
        // Null is tested before trim to avoid a NullPointerException, and whitespace-only text
        // such as "  " counts as empty.
        if (s == null)
            throw new IllegalArgumentException("string is null");
        if (s.trim().length() == 0)
            throw new IllegalArgumentException("string is empty");
    }

    public static void notEmpty(String s1, String s2) {
        // Every argument is checked for null before any is trimmed, so a null anywhere yields the
        // null message even when another argument is blank.
        if ((s1 == null) || (s2 == null))
            throw new IllegalArgumentException("string is null:" + Format(new Object[]{s1, s2}));
        if ((s1.trim().length() == 0) || (s2.trim().length() == 0))
            throw new IllegalArgumentException("string is empty:" + Format(new Object[]{s1, s2}));
    }

    public static void notEmpty(String s1, String s2, String s3) {
        if ((s1 == null) || (s2 == null) || (s3 == null))
            throw new IllegalArgumentException("string is null:" + Format(new Object[]{s1, s2, s3}));
        if ((s1.trim().length() == 0) || (s2.trim().length() == 0) || (s3.trim().length() == 0))
            throw new IllegalArgumentException("string is empty:" + Format(new Object[]{s1, s2, s3}));
    }

    /**
     * check if parameter expression is true
     */
    public static void isTrue(boolean exp) {
        // The message is the same for every overload and does not say which expression failed.
        if (exp == false)
            throw new IllegalArgumentException("invalid state");
    }

    public static void isTrue(boolean exp1, boolean exp2) {
        if ((exp1 == false) || (exp2 == false))
            throw new IllegalArgumentException("invalid state");
    }

    public static void isTrue(boolean exp1, boolean exp2, boolean exp3) {
        if ((exp1 == false) || (exp2 == false) || (exp3 == false))
            throw new IllegalArgumentException("invalid state");
    }

    /**
     * Builds the bracketed list by string concatenation, which renders null as the text null; an
     * empty array gives an empty string.
     */
    private static String Format(Object[] o) {
        String result = "";
        for (int i = 0; i < o.length; i++) {
            result += "[" + o[i] + "]";
        }
        return result;
    }
}
