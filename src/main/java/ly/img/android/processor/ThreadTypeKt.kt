/*
 * JAVA returns its text unchanged and only tags it as Java for the IDE; cap title-cases a
 * lowercase first character.
 */
@file:JvmName("ThreadTypeKt")

package ly.img.android.processor

import java.util.Locale
import org.intellij.lang.annotations.Language

inline fun JAVA(
    @Language("JAVA")
    value: String
): String {
    return value
}

fun String.cap(): String {
    return replaceFirstChar {
        if (it.isLowerCase()) it.titlecase(Locale.ROOT)
        else it.toString()
    }
}
