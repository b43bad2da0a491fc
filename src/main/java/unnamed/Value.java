/*
 * Wraps a single result object with value equality: two Values are equal when their contents are
 * equal by Checks.areEqual, the hash is the content's or 0 for null, and a FailedValue content
 * prints as itself rather than inside Value(...).
 */
package unnamed;

public final class Value {
    public static final EmptyMarker EMPTY_MARKER = new EmptyMarker();
    public final Object value;

    public Value(Object value) {
        this.value = value;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof Value) {
            return Checks.areEqual(this.value, ((Value) obj).value);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        if (this.value == null) {
            return 0;
        }
        return this.value.hashCode();
    }

    @Override
    public final String toString() {
        if (this.value instanceof FailedValue) {
            return this.value.toString();
        }
        return "Value(" + this.value + ')';
    }
}
