/*
 * Singleton serializer mapping a Boolean value to the encoder's boolean primitive and back,
 * described by one shared primitive descriptor named kotlin.Boolean.
 */
package unnamed;

public final class BooleanSerializer implements ValueSerializer {
    public static final BooleanSerializer INSTANCE = new BooleanSerializer();
    public static final PrimitiveDescriptor descriptor = new PrimitiveDescriptor("kotlin.Boolean", PrimitiveKinds.BOOLEAN);

    @Override // unnamed.ValueSerializer
    public final Object deserialize(ValueDecoder decoder) {
        Checks.checkNotNullParameter(decoder, "decoder");
        return Boolean.valueOf(decoder.decodeBoolean());
    }

    @Override // unnamed.ValueSerializer
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override // unnamed.ValueSerializer
    public final void serialize(ValueEncoder encoder, Object value) {
        // The cast throws ClassCastException for a non-Boolean value.
        encoder.encodeBoolean((Boolean) value);
    }
}
