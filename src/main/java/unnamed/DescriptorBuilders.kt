/*
 * What DiagnosticsUtil builds serial descriptors and progressions from: the class kind, the
 * builder that a callback fills with elements, the built descriptor, wrapped descriptors, the
 * missing-field exception, and integer progressions.
 */
package unnamed

import kotlin.reflect.KClass

/** The kind of a class's descriptor. */
class StructureKind private constructor() : DescriptorKind() {
    companion object {
        @JvmField
        val CLASS = StructureKind()
    }
}

/**
 * Collects the elements of a descriptor named [serialName]: their names (elementNames) and
 * descriptors (elementDescriptors).
 */
class ClassSerialDescriptorBuilder(
    @JvmField val serialName: String,
) {
    @JvmField
    val elementNames = ArrayList<String>()

    @JvmField
    val elementDescriptors = ArrayList<SerialDescriptor>()
}

/** A descriptor built from the elements in [builder]. */
class SerialDescriptorImpl(
    private val serialName: String,
    private val kind: DescriptorKind,
    private val elementsCount: Int,
    @JvmField val typeParameters: List<Any?>,
    private val builder: ClassSerialDescriptorBuilder,
) : SerialDescriptor {
    override fun getAnnotations(): List<Any?> = emptyList()

    override fun getElementAnnotations(index: Int): List<Any?> = emptyList()

    override fun getElementDescriptor(index: Int): SerialDescriptor = builder.elementDescriptors[index]

    override fun getElementIndex(name: String): Int = builder.elementNames.indexOf(name)

    override fun getElementName(index: Int): String = builder.elementNames[index]

    override fun getElementsCount(): Int = elementsCount

    override fun getKind(): DescriptorKind = kind

    override fun getSerialName(): String = serialName

    override fun isElementOptional(index: Int): Boolean = false

    override fun isInline(): Boolean = false

    override fun isNullable(): Boolean = false
}

/** A descriptor standing for [original]. */
class WrappedDescriptor(
    @JvmField val original: SerialDescriptor,
) : SerialDescriptor by original

/** A descriptor [original] that belongs to the class [kClass]. */
class ContextDescriptor(
    @JvmField val original: SerialDescriptor,
    @JvmField val kClass: KClass<*>,
) : SerialDescriptor by original

/** Thrown when required fields [missingFields] are missing. */
class MissingFieldException(
    @JvmField val missingFields: List<Any?>,
    message: String?,
    cause: Throwable?,
) : IllegalArgumentException(message, cause)

/** Integers from [first] to [last] by [step]. */
class SteppedRange(
    @JvmField val first: Int,
    @JvmField val last: Int,
    @JvmField val step: Int,
)
