/*
 * A per-class slot that SoftClassValue fills with a soft reference.
 */
package unnamed;

import java.lang.ref.SoftReference;

public final class SoftRefHolder {
    public SoftReference reference;
}
