/*
 * Null and equality checks used by the app's helpers.
 */
package unnamed;

/**
 * Static helpers that throw NullPointerException with a message naming the parameter or
 * expression, rethrow the exception of a failed result, and compare values with null-safe
 * equality.
 */
public final class Checks {
    private Checks() {}

    public static void checkNotNullParameter(Object value, String name) {
        if (value == null) throw new NullPointerException("Parameter specified as non-null is null: " + name);
    }

    public static void checkNotNullExpressionValue(Object value, String expression) {
        if (value == null) throw new NullPointerException(expression + " must not be null");
    }

    /** Throws the exception of a failed result. */
    public static void throwOnFailure(Object value) {
        // rethrow's type parameter is inferred as RuntimeException, so a checked exception held by
        // a FailedValue is thrown unchanged, neither declared nor wrapped. Any other value returns
        // normally.
        if (value instanceof FailedValue) Checks.<RuntimeException>rethrow(((FailedValue) value).exception);
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void rethrow(Throwable e) throws E {
        throw (E) e;
    }

    public static boolean areEqual(Object a, Object b) {
        // Two nulls are equal, and a null and a non-null are not; otherwise a's equals decides.
        return a == null ? b == null : a.equals(b);
    }
}
