package com.google.apps.dots.android.dotslib.util;

import android.text.TextUtils;

/**
 * Static convenience methods that help a method or constructor check whether it was invoked
 * correctly (if preconditions were met).
 */
public final class DotsPreconditions {
    /**
     * Static methods only; never instantiated.
     */
    private DotsPreconditions() {}

    /**
     * Throws an exception if the two strings are not equals.
     *
     * @return the expected string
     */
    public static String checkEquals(String in, String expected) {
        // TextUtils.equals treats two nulls as equal, but null and "" as different.
        if (!TextUtils.equals(in, expected)) {
            throw new IllegalArgumentException();
        }
        return expected;
    }

    /**
     * Throws an exception if the two strings are not equals.
     *
     * @return the expected string
     */
    public static String checkEquals(String in, String expected, Object msg) {
        if (!TextUtils.equals(in, expected)) {
            // A null msg becomes the message "null".
            throw new IllegalArgumentException(String.valueOf(msg));
        }
        return expected;
    }

    /**
     * Ensures that a string passed as a parameter to the calling method is not null or
     * empty.
     *
     * @throws IllegalArgumentException if {@code string} is null or empty
     * @return the non-empty string that was checked
     */
    public static String checkNotEmpty(String string) {
        // Rejects both null and "".
        if (TextUtils.isEmpty(string)) {
            throw new IllegalArgumentException();
        }
        return string;
    }

    /**
     * Ensures that a string passed as a parameter to the calling method is not null or
     * empty.
     *
     * @param string the string to check for emptiness
     * @param errorMessage the exception message to use if the check fails; will be converted to a
     *        string using {@link String#valueOf(Object)}
     * @throws IllegalArgumentException if string is null or empty
     * @return the non-empty string that was checked
     */
    public static String checkNotEmpty(String string, Object errorMessage) {
        if (TextUtils.isEmpty(string)) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
        return string;
    }

}
