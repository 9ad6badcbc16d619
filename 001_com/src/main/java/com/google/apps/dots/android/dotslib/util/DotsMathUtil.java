/*
 * Clamp and half-open range checks for the float, int and long types.
 */
package com.google.apps.dots.android.dotslib.util;

/**
 * Supplements the {@code Math} class with clamp functions for all our types and some range utils.
 */
public class DotsMathUtil {

    public static float clamp(float value, float min, float max) {
        // The max bound is applied before the min bound, so if min > max the result is min. For
        // example, clamp(5, 10, 0) gives 10.
        return Math.max(Math.min(value, max), min);
    }

    public static int clamp(int value, int min, int max) {
        return Math.max(Math.min(value, max), min);
    }

    public static long clamp(long value, long min, long max) {
        return Math.max(Math.min(value, max), min);
    }

    public static boolean inRange(float value, float min, float maxExclusive) {
        // The lower bound is included and the upper bound excluded, so inRange(5, 0, 5) is false.
        return min <= value && value < maxExclusive;
    }

    public static boolean inRange(int value, int min, int maxExclusive) {
        return min <= value && value < maxExclusive;
    }

    public static boolean inRange(long value, long min, long maxExclusive) {
        return min <= value && value < maxExclusive;
    }
}
