/*
 * Static null-safe equality helper; the private constructor blocks instances.
 */
package com.evsalix.mpokoratombejuly;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Null-safe equals: two nulls are equal.
     */
    public static boolean equal(Object first, Object second) {
        // A null first with a non-null second is unequal without calling equals.
        return first == second || (first != null && first.equals(second));
    }
}
