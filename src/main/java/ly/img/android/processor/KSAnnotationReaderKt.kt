/*
 * Finds every symbol carrying the given annotation, keeps those of type C, and lazily wraps each
 * in a reader that defaults to that annotation.
 */
@file:JvmName("KSAnnotationReaderKt")

package ly.img.android.processor

import com.google.devtools.ksp.processing.Resolver
import com.google.devtools.ksp.symbol.KSAnnotated
import kotlin.reflect.KClass

inline fun <reified C : KSAnnotated> Resolver.getAnnotatedElements(
    annotationType: KClass<*>
): Sequence<KSAnnotationReader<C>> {
    return getSymbolsWithAnnotation(annotationType.qualifiedName!!)
        .filterIsInstance<C>()
        .map { KSAnnotationReader(it, annotationType) }
}
