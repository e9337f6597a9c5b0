/*
 * Reads argument values of annotations on one KSP symbol, keyed by the annotation's qualified name
 * and the parameter name. KClass lookups delegate to the name-based methods, and the shortcuts
 * without a class use the one given at construction. Every path ends in getAnnotationValues, which
 * caches each argument map.
 */
package ly.img.android.processor

import com.google.devtools.ksp.symbol.KSAnnotated
import kotlin.reflect.KClass

class KSAnnotationReader<ElementType : KSAnnotated>(
    val symbol: ElementType,
    val defaultAnnotationClass: KClass<*>
) {
    /**
     * Maps an annotation's qualified name to its argument map. getOrPut treats a stored null as
     * absent, so a missing annotation is searched again on every call.
     */
    private val cache = HashMap<String, Map<String, Any?>?>()

    fun getAnnotationValues(annotationClassName: String): Map<String, Any?>? {
        return cache.getOrPut(annotationClassName) {
            // Only the first annotation whose resolved type matches is used, and an argument
            // without a name is stored under the empty key.
            symbol.annotations.firstOrNull {
                it.annotationType.resolve().declaration
                    .qualifiedName?.asString() == annotationClassName
            }?.arguments?.associateTo(HashMap(), { (it.name?.asString() ?: "") to it.value })
        }
    }

    fun hasSymbolAnnotation(annotationClassName: String): Boolean {
        return getAnnotationValues(annotationClassName) != null
    }

    fun <T> getAnnotationValue(parameter: String): T? {
        return getSymbolAnnotationValue(defaultAnnotationClass, parameter)
    }

    fun <T> getAnnotationValue(parameter: String, defaultValue: T): T {
        return getSymbolAnnotationValue<T?>(defaultAnnotationClass, parameter) ?: defaultValue
    }

    fun <T> getAnnotationArrayValue(parameter: String): List<T> {
        return getSymbolAnnotationArrayValue(defaultAnnotationClass, parameter)
    }

    fun <T> getSymbolAnnotationValue(
        annotationClass: KClass<*>,
        parameter: String
    ): T? {
        return getSymbolAnnotationValue(annotationClass.qualifiedName!!, parameter)
    }

    fun <T> getSymbolAnnotationArrayValue(
        annotationClass: KClass<*>,
        parameter: String
    ): List<T> {
        return getSymbolAnnotationArrayValue(annotationClass.qualifiedName!!, parameter)
    }

    fun <T> getSymbolAnnotationValue(
        annotationClassName: String,
        parameter: String
    ): T? {
        val annotationValues = getAnnotationValues(annotationClassName)
        // The cast is unchecked, so a wrong T fails where the caller uses the value.
        return annotationValues?.get(parameter) as T?
    }

    fun <T> getSymbolAnnotationArrayValue(
        annotationClassName: String,
        parameter: String,
    ):List<T> {
        val annotationValues = getAnnotationValues(annotationClassName)
        val rawValue = annotationValues?.get(parameter)

        // A list is cast element by element. Any other value, including null for a missing
        // annotation or parameter, becomes a one-element list.
        return when (rawValue) {
            is List<*> -> rawValue.map { it as T }
            else -> listOf(rawValue as T)
        }
    }
}
