package com.galribex.azanaudiomp3;

/**
 * Null-safe equality for comparing fields.
 */
public final class ObjectsEquality {

    private ObjectsEquality() {
    }

    /**
     * Two nulls are equal; a null and a non-null are not; otherwise a.equals(b) decides.
     */
    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
