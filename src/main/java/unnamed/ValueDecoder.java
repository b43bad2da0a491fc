/*
 * Source of primitive values for a ValueSerializer.
 */
package unnamed;

public interface ValueDecoder {
    boolean decodeBoolean();
}
