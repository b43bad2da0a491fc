/*
 * A Value's content when the result is a failure: the exception it failed with.
 */
package unnamed;

public final class FailedValue {
    public final Throwable exception;

    public FailedValue(Throwable exception) {
        this.exception = exception;
    }

    @Override
    public String toString() {
        return "Failure(" + exception + ')';
    }
}
