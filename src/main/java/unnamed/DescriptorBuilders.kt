/*
 * What DiagnosticsUtil builds serial descriptors and progressions from: the class kind, the
 * builder that a callback fills with elements, the built descriptor, wrapped descriptors, the
 * missing-field exception, and integer progressions.
 */
package unnamed

import kotlin.reflect.KClass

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

/** A descriptor standing for [a]. */
class s70(
    @JvmField val a: SerialDescriptor,
) : SerialDescriptor by a

/** A descriptor [a] that belongs to the class [b]. */
class le(
    @JvmField val a: SerialDescriptor,
    @JvmField val b: KClass<*>,
) : SerialDescriptor by a

/** Thrown when required fields [a] are missing. */
class yy(
    @JvmField val a: List<Any?>,
    message: String?,
    cause: Throwable?,
) : IllegalArgumentException(message, cause)

/** Integers from [c] to [d] by [e]. */
class ir(
    @JvmField val c: Int,
    @JvmField val d: Int,
    @JvmField val e: Int,
)
