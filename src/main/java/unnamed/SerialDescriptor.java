/*
 * Describes a serializable type's shape: its serial name, kind, nullability and inline flag, plus
 * annotations, names, optionality and descriptors of indexed elements.
 */
package unnamed;

import java.util.List;

public interface SerialDescriptor {
    List getAnnotations();

    List getElementAnnotations(int index);

    SerialDescriptor getElementDescriptor(int index);

    int getElementIndex(String name);

    String getElementName(int index);

    int getElementsCount();

    DescriptorKind getKind();

    String getSerialName();

    boolean isElementOptional(int index);

    boolean isInline();

    boolean isNullable();
}
