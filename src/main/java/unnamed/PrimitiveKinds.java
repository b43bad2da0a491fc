/*
 * Descriptor kinds of primitive values.
 */
package unnamed;

public final class PrimitiveKinds extends DescriptorKind {
    public static final PrimitiveKinds BOOLEAN = new PrimitiveKinds();

    private PrimitiveKinds() {}
}
