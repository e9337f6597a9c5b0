/*
 * Builds a processor error whose stack trace is swapped for one synthetic frame that locates the
 * offending symbol. The reported trace then points at the annotated source, not at the processor's
 * own code.
 */
package ly.img.android.processor

import com.google.devtools.ksp.closestClassDeclaration
import com.google.devtools.ksp.containingFile
import com.google.devtools.ksp.symbol.KSAnnotated
import com.google.devtools.ksp.symbol.KSDeclaration

/**
 * Exception to throw in the Processor
 */
internal class AnnotationException(
    symbol: KSAnnotated,
    message: String,
) : RuntimeException(message) {

    init {
        // Declarations supply the enclosing class and their simple name, while other symbols
        // supply only the file path. The line number -1 marks the line as unknown.
        stackTrace =
            if (symbol is KSDeclaration) {
                arrayOf(
                    StackTraceElement(
                        symbol.closestClassDeclaration()?.qualifiedName?.asString() ?: "",
                        symbol.simpleName.asString(),
                        symbol.containingFile?.filePath ?: "Unknown File",
                        -1
                    )
                )
            } else {
                arrayOf(
                    StackTraceElement(
                        "",
                        "",
                        symbol.containingFile?.filePath ?: "Unknown File",
                        -1
                    )
                )
            }
    }
}
