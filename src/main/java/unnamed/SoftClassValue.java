/*
 * Per-class lazy value: each class first looked up gets its own SoftRefHolder, starting with an
 * empty soft reference.
 */
package unnamed;

import java.lang.ref.SoftReference;

public final class SoftClassValue extends ClassValue {
    @Override // java.lang.ClassValue
    public final Object computeValue(Class cls) {
        Checks.checkNotNullParameter(cls, "type");
        SoftRefHolder holder = new SoftRefHolder();
        holder.reference = new SoftReference(null);
        return holder;
    }
}
