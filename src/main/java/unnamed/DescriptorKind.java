/*
 * The kind of a SerialDescriptor's type.
 */
package unnamed;

public abstract class DescriptorKind {
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
