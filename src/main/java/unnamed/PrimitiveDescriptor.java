/*
 * SerialDescriptor of a primitive type: a serial name and a kind, with no elements.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

public final class PrimitiveDescriptor implements SerialDescriptor {
    public final String serialName;
    public final DescriptorKind kind;

    public PrimitiveDescriptor(String serialName, DescriptorKind kind) {
        this.serialName = serialName;
        this.kind = kind;
    }

    @Override
    public List getAnnotations() {
        // An empty list, not null, whatever the serial name or kind.
        return Collections.emptyList();
    }

    @Override
    public List getElementAnnotations(int index) {
        // Each element accessor throws because getElementsCount is 0, so no index is ever valid;
        // callers check the count before asking for an element.
        throw new IllegalStateException("Primitive descriptor does not have elements");
    }

    @Override
    public SerialDescriptor getElementDescriptor(int index) {
        throw new IllegalStateException("Primitive descriptor does not have elements");
    }

    @Override
    public int getElementIndex(String name) {
        throw new IllegalStateException("Primitive descriptor does not have elements");
    }

    @Override
    public String getElementName(int index) {
        throw new IllegalStateException("Primitive descriptor does not have elements");
    }

    @Override
    public int getElementsCount() {
        // Zero elements is what makes every index-based method here throw rather than return a
        // value.
        return 0;
    }

    @Override
    public DescriptorKind getKind() {
        // The kind as given to the constructor, e.g. PrimitiveKinds.BOOLEAN.
        return kind;
    }

    @Override
    public String getSerialName() {
        return serialName;
    }

    @Override
    public boolean isElementOptional(int index) {
        throw new IllegalStateException("Primitive descriptor does not have elements");
    }

    @Override
    public boolean isInline() {
        // Fixed false for every instance, whatever its kind; isNullable below is fixed false the
        // same way.
        return false;
    }

    @Override
    public boolean isNullable() {
        return false;
    }
}
