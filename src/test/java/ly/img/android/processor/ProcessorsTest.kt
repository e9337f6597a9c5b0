/*
 * Drives the processors end to end: each test writes Kotlin sources into a temporary directory,
 * runs KSP in process through runKsp with the service-registered providers and any processor
 * options, and checks the exit code and the text of the files written under the output directory.
 * The GL tests build their input with glProgramSource and match fragments of the generated Java
 * program class. The event tests check the per-class accessors, the hashed accessor collection
 * and, when the final-processing option reads as true, the init and config files. Shader parser
 * pieces are also called directly, and processor errors are expected to escape runKsp as
 * exceptions.
 */
package ly.img.android.processor

import com.google.devtools.ksp.impl.CommandLineKSPLogger
import com.google.devtools.ksp.impl.KotlinSymbolProcessing
import com.google.devtools.ksp.processing.KSPJvmConfig
import com.google.devtools.ksp.processing.SymbolProcessorProvider
import java.io.File
import java.nio.file.Files
import java.util.ServiceLoader
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.processor.parser.ParserBlockComment
import ly.img.android.processor.parser.ParserFunctions
import ly.img.android.processor.parser.ParserMainFunction
import ly.img.android.processor.parser.ParserStruct
import ly.img.android.processor.parser.ShaderParse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Runs KSP in process, as a build runs it, with the providers that the services file registers,
 * over Kotlin source files, and reads back what the processors wrote.
 */
class ProcessorsTest {

    /**
     * Holds the KSP exit code and every written file's text, keyed by its path relative to the out
     * directory, such as java/test/gl/GlProgramTest.java.
     */
    class Result(val exitCode: KotlinSymbolProcessing.ExitCode, val files: Map<String, String>)

    /**
     * Writes each source string to its own file, Source0.kt, Source1.kt and so on, so declarations
     * can be split across files. It then runs one KSP pass and reads every output into memory
     * before removing the temporary directory.
     */
    private fun runKsp(vararg source: String, options: Map<String, String> = emptyMap()): Result {
        val base = Files.createTempDirectory("ksp").toFile()
        val sources = File(base, "src").apply { mkdirs() }
        source.forEachIndexed { index, text -> File(sources, "Source$index.kt").writeText(text) }
        /**
         * All output directories sit under base/out, so the walk below collects them together. A
         * file's key starts with java/ or kotlin/ depending on which of these directories KSP
         * wrote it to.
         */
        val config = KSPJvmConfig.Builder().apply {
            moduleName = "test"
            sourceRoots = listOf(sources)
            // The annotations, as the editor's build sees them, and the Kotlin standard library
            libraries = listOf(OnEvent::class.java, Unit::class.java)
                .map { File(it.protectionDomain.codeSource.location.toURI()) }
            // These become the options the processors read, such as isFinalEventProcessing and
            // versionName in the final-processing tests.
            processorOptions = options
            projectBaseDir = base
            outputBaseDir = File(base, "out")
            cachesDir = File(base, "caches")
            classOutputDir = File(base, "out/classes")
            kotlinOutputDir = File(base, "out/kotlin")
            javaOutputDir = File(base, "out/java")
            resourceOutputDir = File(base, "out/resources")
            jvmTarget = "17"
            languageVersion = "2.3"
            apiVersion = "2.3"
        }.build()
        /**
         * ServiceLoader finds the SymbolProcessorProvider implementations listed in
         * META-INF/services on the test classpath, so the same registration a build uses decides
         * which processors run.
         */
        val providers = ServiceLoader.load(SymbolProcessorProvider::class.java).toList()
        /**
         * The error tests expect a processor's exception to leave this call and runKsp, rather
         * than show up as an exit code.
         */
        val exitCode = KotlinSymbolProcessing(config, providers, CommandLineKSPLogger()).execute()
        val out = File(base, "out")
        val files = out.walk().filter { it.isFile }.associate { it.relativeTo(out).path to it.readText() }
        /**
         * Runs only after every file has been read, so the returned map does not depend on the
         * directory; each call gets its own temporary directory.
         */
        base.deleteRecursively()
        return Result(exitCode, files)
    }

    /** A class annotated `@GlProgramCreate` that creates `test.gl.GlProgramTest` from the two shaders. */
    private fun glProgramSource(vertexShader: String, fragmentShader: String) = """
        package test.gl
        import ly.img.android.pesdk.annotations.gl.GlProgramCreate
        @GlProgramCreate(
            create = "GlProgramTest",
            vertexShaderCode = ${"\"\"\""}$vertexShader${"\"\"\""},
            fragmentShaderCode = ${"\"\"\""}$fragmentShader${"\"\"\""},
        )
        class TestShader
        """

    @Test
    fun glProgramCreateWritesTheProgramClass() {
        // Checks how uniform types map to Java setters. A mat4 becomes a float array of size 16,
        // and ivec2 u_steps[3] becomes an int array of 2 × 3 = 6 uploaded with count 3. A
        // #RELATIVE float goes through convertRelative into a RawData setter, and a sampler named
        // without the u_ prefix gets setMask instead of a setUniform name.
        val result = runKsp(
            glProgramSource(
                vertexShader = """
                    attribute vec4 a_position;
                    uniform mat4 u_matrix;
                    uniform float u_time;
                    void main() {
                        gl_Position = u_matrix * a_position * u_time;
                    }
                """,
                fragmentShader = """
                    precision mediump float;
                    uniform float u_time;
                    uniform #RELATIVE float u_radius;
                    uniform ivec2 u_steps[3];
                    uniform sampler2D u_image;
                    uniform sampler2D mask;
                    uniform sampler2D u_frames[2];
                    void main() {
                        gl_FragColor = texture2D(u_image, vec2(u_radius)) * texture2D(mask, vec2(u_time));
                    }
                """,
            )
        )
        assertEquals(KotlinSymbolProcessing.ExitCode.OK, result.exitCode)
        // getValue throws when the key is absent, so this line also asserts that the class was
        // written under java/ in its package directory.
        val code = result.files.getValue("java/test/gl/GlProgramTest.java")
        // Expected texture units are mask on unit 0, u_frames on units 1 and 2 through GL_TEXTURE1
        // + i, and u_image on unit 3. Handles start at -1, are looked up with getUniform on first
        // use and are reset to -1 in onHandlesInvalid. The constructor embeds the shader text line
        // by line with the #RELATIVE marker kept.
        listOf(
            "package test.gl;",
            "public abstract class GlProgramTest extends GlProgram {",
            "public void setUniformMatrix(@Size(16) float[] u_matrix) {",
            "public void setUniformRadius(float u_radius) {",
            "setUniformRadiusRawData(convertRelative(u_radius));",
            "public void setUniformRadiusRawData(float u_radius) {",
            "if (u_radius_handle == -1) u_radius_handle = this.getUniform(\"u_radius\");GLES20.glUniform1f(u_radius_handle, u_radius);",
            "public void setUniformSteps(@Size(6) int[] u_steps) {",
            "GLES20.glUniform2iv(u_steps_handle, 3, u_steps, 0);",
            "u_frames_values[i] = u_frames[i].bindTexture(GLES20.GL_TEXTURE1 + i);",
            "u_image.bindTexture(u_image_handle, GLES20.GL_TEXTURE3);",
            "public void setMask(GlTexture mask) {",
            "mask.bindTexture(mask_handle, GLES20.GL_TEXTURE0);",
            "public void onHandlesInvalid() {",
            "u_time_handle = -1;",
            "public GlProgramTest() {",
            "\"uniform #RELATIVE float u_radius;\\n\" + ",
        ).forEach { assertTrue(it, code.contains(it)) }
        // u_time is declared in both shaders and gets one handle and one setter
        assertEquals(1, code.split("private int u_time_handle = -1;").size - 1)
        // split gives n + 1 pieces for n matches, since Kotlin keeps empty end pieces, so size - 1
        // counts the setter's declarations.
        assertEquals(1, code.split("public void setUniformTime(float u_time)").size - 1)
    }

    @Test
    fun glProgramRelationsArraysAndVirtualMipMaps() {
        // A #RELATIVE vec2 turns into one float parameter per component, suffixed X and Y, and
        // #ABSOLUTE int goes through convertAbsolute. ivec3 and ivec4 arrays of 2 get sizes 6 and
        // 8. A virtualMipMap2D uniform gets two handles, texu_mipmap for the texture and
        // lodRectu_mipmap for the level rectangles, uploaded as ivec4 values with getLodCount as
        // the count.
        val result = runKsp(
            glProgramSource(
                vertexShader = """
                    attribute vec4 a_position;
                    // uniform float u_lineComment;
                    /* uniform float u_blockComment;
                       uniform mat4 u_hidden; */
                    uniform #RELATIVE vec2 u_center;
                    vec4 shift(vec4 p) { return p + vec4(u_center, 0.0, 0.0); }
                    uniform float u_scale;
                    void main() {
                        gl_Position = shift(a_position) * u_scale;
                    }
                """,
                fragmentShader = """
                    precision mediump float;
                    uniform #ABSOLUTE int u_count;
                    uniform ivec3 u_cells[2];
                    uniform ivec4 u_rects[2];
                    uniform virtualMipMap2D u_mipmap;
                    void main() {
                        gl_FragColor = vec4(float(u_count));
                    }
                """,
            )
        )
        assertEquals(KotlinSymbolProcessing.ExitCode.OK, result.exitCode)
        val code = result.files.getValue("java/test/gl/GlProgramTest.java")
        listOf(
            "public void setUniformCenter(float u_centerX, float u_centerY) {",
            "setUniformCenterRawData(convertRelative(u_centerX,u_centerY));",
            "public void setUniformCenterRawData(float u_centerX, float u_centerY) {",
            "GLES20.glUniform2f(u_center_handle, u_centerX, u_centerY);",
            "public void setUniformScale(float u_scale) {",
            "public void setUniformCount(int u_count) {",
            "setUniformCountRawData(convertAbsolute(u_count));",
            "public void setUniformCountRawData(int u_count) {",
            "GLES20.glUniform1i(u_count_handle, u_count);",
            "public void setUniformCells(@Size(6) int[] u_cells) {",
            "public void setUniformRects(@Size(8) int[] u_rects) {",
            "GLES20.glUniform4iv(u_rects_handle, 2, u_rects, 0);",
            "public void setUniformMipmap(GlVirtualMipMapTexture u_mipmap) {",
            "if (lodRectu_mipmap_handle == -1) lodRectu_mipmap_handle = this.getUniform(\"lodRectu_mipmap\");",
            "if (texu_mipmap_handle == -1) texu_mipmap_handle = this.getUniform(\"texu_mipmap\");",
            "u_mipmap.bindTexture(texu_mipmap_handle, GLES20.GL_TEXTURE0);",
            "GLES20.glUniform4iv(lodRectu_mipmap_handle, u_mipmap.getLodCount(), lodRectValues, 0);",
            "texu_mipmap_handle = -1;",
            "\"virtualMipMap2D#u_mipmap#\\n\" + ",
        ).forEach { assertTrue(it, code.contains(it)) }
        // Commented out uniforms get nothing, and the mip map declaration is replaced by its marker
        listOf("u_lineComment_handle", "u_blockComment_handle", "u_hidden_handle", "uniform virtualMipMap2D")
            .forEach { assertFalse(it, code.contains(it)) }
    }

    @Test
    fun shaderErrorsStopProcessing() {
        // Shader errors are expected as a RuntimeException thrown out of runKsp, carrying these
        // exact messages.
        val relativeInt = assertThrows(RuntimeException::class.java) {
            // #RELATIVE int is rejected, while the previous test shows that #ABSOLUTE int is
            // accepted.
            runKsp(glProgramSource("void main() {}", "uniform #RELATIVE int u_count;\nvoid main() {}"))
        }
        assertEquals("A Relative int value makes no sense", relativeInt.message)
        val unparsed = assertThrows(RuntimeException::class.java) {
            // After main, the leftover text matches no parser, and the message quotes that
            // leftover.
            runKsp(glProgramSource("void main() {}", "void main() {}\nbogus"))
        }
        assertEquals("No parser found for the rest of code 'bogus'", unparsed.message)
    }

    @Test
    fun shaderParserSplitsAndMergesCommands() {
        // Two shaders with no attribute lines; the repeated precision and uniform lines merge
        val parse = ShaderParse()
        // addToMap takes one whole shader per call; the merged result comes from getCode.
        parse.addToMap("precision mediump float;\nuniform float u_time;\nvoid main() {\n    gl_Position = vec4(u_time);\n}")
        parse.addToMap("precision mediump float;\nuniform float u_time;\nvoid main() {\n    gl_FragColor = vec4(u_time);\n}")
        // Both shaders say mediump, yet the merged precision line is highp. The shared uniform
        // appears once, both main functions are kept with the one added last placed first, and
        // each command ends with a newline.
        assertEquals(
            "precision highp float;\nuniform float u_time;\nvoid main() {\n    gl_FragColor = vec4(u_time);\n}\n" +
                "void main() {\n    gl_Position = vec4(u_time);\n}\n",
            parse.getCode()
        )
        // match is expected to accept a main function's text with its body included.
        assertTrue(ParserMainFunction().match("void main() {\n    gl_Position = vec4(1.0);\n}"))
        // Collapses every whitespace run to one space and trims, so the comparisons ignore the
        // layout concatCommand writes; a newline and four spaces between two words become one
        // space.
        val oneLine = { code: String -> code.replace("\\s+".toRegex(), " ").trim() }
        // Two functions with the same signature merge into one body, with the first body's
        // statements followed by the second's.
        assertEquals(
            "float f(float x) { if (x > 0.0) { x = 1.0; } return x; }",
            oneLine(ParserFunctions().concatCommand("float f(float x) { if (x > 0.0) { x = 1.0; } }", "float f(float x) { return x; }"))
        )
        // Two declarations of the same struct merge their fields in order.
        assertEquals(
            "struct Light { float a; float b; }",
            oneLine(ParserStruct().concatCommand("struct Light { float a; }", "struct Light { float b; }"))
        )
        // Identical block comments collapse to one copy.
        assertEquals("/* note */", ParserBlockComment().concatCommand("/* note */", "/* note */"))
    }

    /**
     * One protected function takes two state types and is delayed and revert-ignoring, and one
     * public function listens to two events with doInitCall. trimIndent removes the common indent
     * before the text is written out.
     */
    private val eventSource = """
        package test.events
        import ly.img.android.pesdk.annotations.OnEvent
        class StateA
        class StateB
        open class Listener {
            @OnEvent("StateB.CHANGED", triggerDelay = 30, ignoreReverts = true)
            protected fun onDelayed(a: StateA, b: StateB) {}
            @OnEvent("StateA.CHANGED", "StateB.CHANGED", doInitCall = true)
            fun onChanged(a: StateA) {}
        }
        """.trimIndent()

    @Test
    fun onEventWritesAccessorAndCollection() {
        val result = runKsp(eventSource)
        assertEquals(KotlinSymbolProcessing.ExitCode.OK, result.exitCode)
        // The backslash keeps the dollar sign literal in the Kotlin string, so the key names the
        // file $Listener_EventAccessor.java.
        val accessor = result.files.getValue("java/test/events/\$Listener_EventAccessor.java")
        // The delayed function becomes a static TimeOutCallback that fetches each parameter with
        // caller.getStateModel of its class. The StateA.CHANGED entry lands in synchronyCalls,
        // since no thread annotation is present, and the delayed call is scheduled with
        // setTimeOut(30, ...). The isRevert check appears as a guarded block, and the init call
        // fires when either of onChanged's events has one.
        listOf(
            "public class \$Listener_EventAccessor implements EventAccessorInterface {",
            "private final static EventSetInterface.TimeOutCallback onDelayed = (caller, rawObject) -> {",
            "object.onDelayed(caller.getStateModel(test.events.StateA.class), caller.getStateModel(test.events.StateB.class));",
            "synchronyCalls.put(\"StateA.CHANGED\", (caller, rawObject, isRevert) -> {",
            "if (!isRevert) {",
            "caller.setTimeOut(30, object, onDelayed);",
            "if (caller.hasInitCall(\"StateA.CHANGED\") || caller.hasInitCall(\"StateB.CHANGED\")) {",
            "@NonNull @Override public Map<String, Call> getMainThreadCalls() { return mainThreadCalls; }",
        ).forEach { assertTrue(it, accessor.contains(it)) }
        // A revert skips only the function that ignores reverts, not the rest of the event's calls
        assertFalse(accessor.contains("return;"))
        // The collection's name is AccessorCollection_ followed by toSha256Hash of the listener
        // class names, each ending in a newline; with one class that input is Listener and a
        // newline.
        val collection = "AccessorCollection_" + "Listener\n".toSha256Hash()
        val collectionCode =
            result.files.getValue("java/ly/img/autogenerated/sdk_event_accessors/$collection.java")
        // The collection maps each listener class to a new instance of its accessor.
        assertTrue(collectionCode.contains("eventWrapper.put(test.events.Listener.class, new test.events.\$Listener_EventAccessor());"))
        // Without the isFinalEventProcessing option, neither the init files nor
        // IMGLYEventAccessors are written.
        assertFalse(result.files.keys.any { it.contains("SDK_INIT") || it.contains("IMGLYEventAccessors") })
    }

    @Test
    fun privateAndInternalOnEventFunctionsStopProcessing() {
        // Each modifier is put in front of onChanged's fun keyword, and each must stop processing
        // with an AnnotationException whose message names that modifier.
        listOf("private", "internal").forEach { modifier ->
            val error = assertThrows(AnnotationException::class.java) {
                runKsp(eventSource.replace("fun onChanged", "$modifier fun onChanged"))
            }
            assertEquals(
                "Your @OnEvent annotated function is `$modifier fun` which is not allowed. Please make it `public` or `protected`.",
                error.message
            )
        }
    }

    @Test
    fun threadAnnotationsRouteCallsAndCollectionNameIsSorted() {
        // The androidx thread annotations are declared here as source, since the libraries passed
        // to KSP hold only the OnEvent annotations and the Kotlin standard library.
        val androidxAnnotations = """
            package androidx.annotation
            annotation class MainThread
            annotation class UiThread
            annotation class WorkerThread
            """.trimIndent()
        // Declared in reverse order of their names
        val listeners = """
            package test.events
            import androidx.annotation.MainThread
            import androidx.annotation.UiThread
            import androidx.annotation.WorkerThread
            import ly.img.android.pesdk.annotations.OnEvent
            open class SecondListener {
                @OnEvent("StateA.CHANGED")
                fun onSync() {}
            }
            open class FirstListener {
                @MainThread @OnEvent("StateA.CHANGED", doInitCall = true)
                fun onMain() {}
                @UiThread @OnEvent("StateA.SHOWN")
                fun onUi() {}
                @WorkerThread @OnEvent("StateA.SAVED")
                fun onWorker() {}
            }
            """.trimIndent()
        val result = runKsp(androidxAnnotations, listeners)
        assertEquals(KotlinSymbolProcessing.ExitCode.OK, result.exitCode)
        val accessor = result.files.getValue("java/test/events/\$FirstListener_EventAccessor.java")
        // @MainThread and @UiThread both route to mainThreadCalls and @WorkerThread routes to
        // workerThreadCalls; main-thread calls go through ThreadUtils.runOnMainThread.
        listOf(
            "mainThreadCalls.put(\"StateA.CHANGED\", (caller, rawObject, isRevert) -> {",
            "mainThreadCalls.put(\"StateA.SHOWN\", (caller, rawObject, isRevert) -> {",
            "workerThreadCalls.put(\"StateA.SAVED\", (caller, rawObject, isRevert) -> {",
            "ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {",
        ).forEach { assertTrue(it, accessor.contains(it)) }
        // Every FirstListener function has a thread annotation, so none lands in synchronyCalls,
        // while SecondListener's unannotated one does.
        assertFalse(accessor.contains("synchronyCalls.put("))
        assertTrue(result.files.getValue("java/test/events/\$SecondListener_EventAccessor.java")
            .contains("synchronyCalls.put(\"StateA.CHANGED\""))
        // The hash input lists the names in sorted order, FirstListener before SecondListener,
        // although they are declared the other way round; both classes share one collection file.
        val collection = "AccessorCollection_" + "FirstListener\nSecondListener\n".toSha256Hash()
        assertTrue(result.files.containsKey("java/ly/img/autogenerated/sdk_event_accessors/$collection.java"))
    }

    @Test
    fun finalEventProcessingWritesInitAndConfig() {
        // A true isFinalEventProcessing adds the registry, init and config files, and versionName
        // is copied into the config.
        val result = runKsp(eventSource, options = mapOf("isFinalEventProcessing" to "true", "versionName" to "1.2.3"))
        assertEquals(KotlinSymbolProcessing.ExitCode.OK, result.exitCode)
        // IMGLYEventAccessors copies each collection's eventWrapper, referring to the collection
        // by its fully qualified name.
        val collection = "ly.img.autogenerated.sdk_event_accessors.AccessorCollection_" + "Listener\n".toSha256Hash()
        assertTrue(result.files.getValue("java/ly/img/android/sdk/IMGLYEventAccessors.java")
            .contains("typedEventWrapper.putAll($collection.eventWrapper);"))
        assertTrue(result.files.getValue("java/ly/img/internal/sdk_init/SDK_INIT.java")
            .contains("public static void init(Object object) {"))
        assertTrue(result.files.getValue("java/ly/img/internal/sdk_init/SDK_INIT_UI_STATE.java")
            .contains("private static <T> void forceInit(Class<T> klass) {"))
        // The config is written as Kotlin, so its key starts with kotlin/ rather than java/.
        val config = result.files.getValue("kotlin/ly/img/android/sdk/_IMGLYInternalConfig_.kt")
        assertTrue(config.contains("@JvmField val versionName: String = \"1.2.3\""))
        assertTrue(config.contains("@JvmField val pesdkLicensePath: String = \"\""))
    }

    @Test
    fun finalEventProcessingOptionsAndEarlierClasses() {
        // isVariantOfTrue ignores case and accepts more words than true, such as 1, on and
        // enabled.
        listOf("TRUE", "1", "on", "Enabled").forEach { assertTrue(it, OnEventsProcessor.isVariantOfTrue(it)) }
        // Classes already present in the init and accessor-collection packages stand for output of
        // earlier processing and must be picked up by the final pass.
        val earlierInit = """
            package ly.img.internal.sdk_init
            class EarlierInit
            """.trimIndent()
        val earlierCollection = """
            package ly.img.autogenerated.sdk_event_accessors
            class AccessorCollection_Earlier
            """.trimIndent()
        // Yes is also read as final, so the final files appear here too.
        val result = runKsp(eventSource, earlierInit, earlierCollection, options = mapOf("isFinalEventProcessing" to "Yes"))
        assertEquals(KotlinSymbolProcessing.ExitCode.OK, result.exitCode)
        // The earlier init class is both called with the state handler and forced to load by its
        // class.
        assertTrue(result.files.getValue("java/ly/img/internal/sdk_init/SDK_INIT.java")
            .contains("EarlierInit.init(stateHandler);"))
        assertTrue(result.files.getValue("java/ly/img/internal/sdk_init/SDK_INIT_UI_STATE.java")
            .contains("forceInit(EarlierInit.class);"))
        // Both the earlier collection and the one made for Listener are merged into the registry.
        val accessors = result.files.getValue("java/ly/img/android/sdk/IMGLYEventAccessors.java")
        listOf(
            "typedEventWrapper.putAll(ly.img.autogenerated.sdk_event_accessors.AccessorCollection_Earlier.eventWrapper);",
            "typedEventWrapper.putAll(ly.img.autogenerated.sdk_event_accessors.AccessorCollection_" +
                "Listener\n".toSha256Hash() + ".eventWrapper);",
        ).forEach { assertTrue(it, accessors.contains(it)) }
        // Without a versionName option, the config falls back to 0.0.0.
        val config = result.files.getValue("kotlin/ly/img/android/sdk/_IMGLYInternalConfig_.kt")
        listOf(
            "@JvmField val versionName: String = \"0.0.0\"",
            "@JvmField val pesdkLicensePath: String = \"\"",
            "@JvmField val vesdkLicensePath: String = \"\"",
        ).forEach { assertTrue(it, config.contains(it)) }

        // No is not a variant of true, so the collection is still written but none of the final
        // files are.
        val refused = runKsp(eventSource, options = mapOf("isFinalEventProcessing" to "no"))
        assertEquals(KotlinSymbolProcessing.ExitCode.OK, refused.exitCode)
        assertTrue(refused.files.keys.any { it.contains("AccessorCollection_") })
        assertFalse(refused.files.keys.any { it.contains("SDK_INIT") || it.contains("IMGLYEventAccessors") || it.contains("_IMGLYInternalConfig_") })
    }
}
