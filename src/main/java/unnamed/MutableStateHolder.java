/*
 * A value that readers take the current state from and writers replace.
 */
package unnamed;

public final class MutableStateHolder<T> {
    private volatile T value;

    public MutableStateHolder(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
