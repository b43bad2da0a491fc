/*
 * What DiagnosticsUtil builds serial descriptors and ranges from: the class kind, the builder
 * that a callback fills with elements, the built descriptor, wrapped descriptors, class
 * references, the missing-field exception, and integer ranges and progressions.
 */
package unnamed

/** The kind of a class's descriptor. */
class r90 private constructor() : DescriptorKind() {
    companion object {
        @JvmField
        val q = r90()
    }
}

/** Collects the elements of a descriptor named [a]: their names (b) and descriptors (c). */
class nb(
    @JvmField val a: String,
) {
    @JvmField
    val b = ArrayList<String>()

    @JvmField
    val c = ArrayList<SerialDescriptor>()
}

/** Fills a builder. */
fun interface vn {
    fun invoke(builder: nb)
}

/** A descriptor built from the elements in [e]. */
class t70(
    private val a: String,
    private val b: DescriptorKind,
    private val c: Int,
    @JvmField val d: List<Any?>,
    private val e: nb,
) : SerialDescriptor {
    override fun getAnnotations(): List<Any?> = emptyList()

    override fun getElementAnnotations(index: Int): List<Any?> = emptyList()

    override fun getElementDescriptor(index: Int): SerialDescriptor = e.c[index]

    override fun getElementIndex(name: String): Int = e.b.indexOf(name)

    override fun getElementName(index: Int): String = e.b[index]

    override fun getElementsCount(): Int = c

    override fun getKind(): DescriptorKind = b

    override fun getSerialName(): String = a

    override fun isElementOptional(index: Int): Boolean = false

    override fun isInline(): Boolean = false

    override fun isNullable(): Boolean = false
}

object p90 {
    @JvmStatic
    fun H(s: CharSequence): Boolean = s.isBlank()
}

object x6 {
    @JvmStatic
    fun i0(array: Array<out Any?>): List<Any?> = array.toList()
}

/** A descriptor standing for [a]. */
class s70(
    @JvmField val a: SerialDescriptor,
) : SerialDescriptor by a

/** A descriptor [a] that belongs to the class [b]. */
class le(
    @JvmField val a: SerialDescriptor,
    @JvmField val b: pu,
) : SerialDescriptor by a

/** A class reference. */
interface pu

/** A class reference to a Java class. */
class kb(
    private val c: Class<*>,
) : pu {
    fun a(): Class<*> = c
}

/** Thrown when required fields [a] are missing. */
class yy(
    @JvmField val a: List<Any?>,
    message: String?,
    cause: Throwable?,
) : IllegalArgumentException(message, cause)

/** Integers from [c] to [d] by [e]. */
open class ir(
    @JvmField val c: Int,
    @JvmField val d: Int,
    @JvmField val e: Int,
)

/** Integers from [c] to [d]; f is the empty range. */
class jr(
    c: Int,
    d: Int,
    e: Int,
) : ir(c, d, e) {
    companion object {
        @JvmField
        val f = jr(1, 0, 1)
    }
}
