package com.obmerel.ranatbasem;

/**
 * Small helpers for plain objects.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal, a null and a non-null are not, otherwise
     * a.equals(b) decides.
     * @param a The first object, or null
     * @param b The second object, or null
     * @return true if both are equal.
     */
    public static boolean equal(Object a, Object b) {
        return (a == b) || ((a != null) && a.equals(b));
    }
}
