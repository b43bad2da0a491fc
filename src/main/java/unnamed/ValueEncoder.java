/*
 * Sink of primitive values for a ValueSerializer.
 */
package unnamed;

public interface ValueEncoder {
    void encodeBoolean(boolean value);
}
