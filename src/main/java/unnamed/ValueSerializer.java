/*
 * Turns one value into an encoder's primitives and back, as its descriptor describes.
 */
package unnamed;

public interface ValueSerializer {
    Object deserialize(ValueDecoder decoder);

    SerialDescriptor getDescriptor();

    void serialize(ValueEncoder encoder, Object value);
}
