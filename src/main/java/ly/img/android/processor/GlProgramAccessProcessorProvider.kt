/*
 * Registers with KSP as a provider and creates a GlProgramAccessProcessor, passing it the
 * environment's code generator, logger and options.
 */
package ly.img.android.processor

import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.processing.SymbolProcessorProvider

class GlProgramAccessProcessorProvider : SymbolProcessorProvider {
    override fun create(environment: SymbolProcessorEnvironment): SymbolProcessor =
        GlProgramAccessProcessor(environment.codeGenerator, environment.logger, environment.options)
}
