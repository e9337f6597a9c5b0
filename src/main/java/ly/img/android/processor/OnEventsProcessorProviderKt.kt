/*
 * String helpers: a SHA-256 hex digest, joining of elements with a prefix and separator, and a
 * subset test for iterables.
 */
@file:JvmName("OnEventsProcessorProviderKt")

package ly.img.android.processor

import java.security.MessageDigest

fun String.toSha256Hash(): String {
    val bytes = MessageDigest.getInstance("SHA-256").digest(this.toByteArray())
    // Each byte becomes two lowercase hex digits, so the UTF-8 input gives a 64-character string.
    return bytes.joinToString("") { "%02x".format(it) }
}

inline fun <T> Iterable<T>.combineToString(
    startWith: String = "",
    separateBy: String? = null,
    operation: (T) -> String
): String {
    // Empty input yields an empty string even when a prefix is given. Otherwise the prefix comes
    // first and the separator goes only between elements, e.g. [1, 2] with "x" and ", " gives "x1,
    // 2".
    return startWith.takeIf { count() > 0 }
        ?.let { start ->
            foldIndexed(
                start,
                { index, acc, i ->
                    val elementString = operation(i)
                    if (index > 0 && separateBy != null) {
                        acc + separateBy + elementString
                    } else {
                        acc + elementString
                    }
                })
        } ?: ""

}

inline fun <T> Array<T>.combineToString(
    startWith: String = "",
    separateBy: String? = null,
    operation: (T) -> String
): String {
    return startWith.takeIf { size > 0 }
        ?.let { start ->
            foldIndexed(
                start,
                { index, acc, i ->
                    val elementString = operation(i)
                    if (index > 0 && separateBy != null) {
                        acc + separateBy + elementString
                    } else {
                        acc + elementString
                    }
                })
        } ?: ""

}

fun <T> Iterable<T>.contains(elements: Collection<T>): Boolean {
    // Returns true when every element is present, so an empty argument gives true. A
    // non-collection is scanned once per element.
    if (this is Collection) return this.containsAll(elements) else {
        var result = true
        for (element in elements) {
            result = result && contains(element)
        }
        return result
    }
}
