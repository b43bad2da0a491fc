/*
 * Marker object that Value.EMPTY_MARKER holds for "no value yet".
 */
package unnamed;

public final class EmptyMarker {
}
