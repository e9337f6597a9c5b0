/*
 * Generates, at KSP compile time, one abstract Java subclass of GlProgram for each class annotated
 * with GlProgramCreate whose vertex shader, fragment shader and class-name values are all present.
 * Both shader sources go through ShaderParse. Each uniform it reports adds a private handle field
 * that starts at -1 and one or more public setters that look the location up on first use and then
 * call the matching GLES20 function. Sampler uniforms also receive fixed texture units in order of
 * appearance. After the uniform loop, a handle-reset method and a constructor that embeds both
 * shader sources as Java string literals close the class, which is written into the annotated
 * class's package.
 */
package ly.img.android.processor

import com.google.devtools.ksp.processing.CodeGenerator
import com.google.devtools.ksp.processing.Dependencies
import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.processing.Resolver
import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.symbol.KSAnnotated
import com.google.devtools.ksp.symbol.KSClassDeclaration
import ly.img.android.pesdk.annotations.gl.GlProgramCreate
import ly.img.android.processor.parser.AbstractParamParser.RELATION_TYPE.ABSOLUTE
import ly.img.android.processor.parser.AbstractParamParser.RELATION_TYPE.RELATIVE
import ly.img.android.processor.parser.ShaderParse
import java.io.IOException
import java.io.OutputStreamWriter
import java.util.Locale

/**
 * Holds the KSP code generator that emits one Java source file per annotated class. process is the
 * only entry point, and it keeps all per-class work in locals, so nothing carries over between
 * annotated classes.
 */
class GlProgramAccessProcessor(
    private val codeGenerator: CodeGenerator,
    private val logger: KSPLogger,
    private val options: Map<String, String>,
) : SymbolProcessor {

    /**
     * Handles every annotated class in a single pass. A class missing any of the three annotation
     * values is skipped without output. A RuntimeException thrown for a disallowed relation
     * marking is not caught, so it ends the whole call, including work on the classes after it.
     */
    override fun process(resolver: Resolver): List<KSAnnotated> {
        resolver.getAnnotatedElements<KSClassDeclaration>(GlProgramCreate::class)
            .forEach {
                // trimIndent removes the common indentation of the annotation's text, so the
                // embedded shader starts at column zero. A null value ends work on this class via
                // return@forEach.
                val vertexShaderSource =
                    (it.getAnnotationValue("vertexShaderCode") as String?)?.trimIndent() ?: return@forEach
                // This is a var because virtualMipMap2D uniforms rewrite their declaration in this
                // source before it is embedded in the constructor at the end.
                var fragmentShaderSource =
                    (it.getAnnotationValue("fragmentShaderCode") as String?)?.trimIndent() ?: return@forEach
                // The simple name of the generated class; it also names the output file and the
                // generated constructor.
                val baseProgramClassName =
                    it.getAnnotationValue("create") as String? ?: return@forEach

                // Both sources are added to the same parser, so the uniform commands read below
                // may come from either shader.
                val parse = ShaderParse()
                parse.addToMap(vertexShaderSource)
                parse.addToMap(fragmentShaderSource)

                // The !! throws for a declaration that has no qualified name, such as a local
                // class.
                val className = it.symbol.qualifiedName!!.asString()
                // The generated class goes into the annotated class's package, so com.example.Blur
                // yields com.example.
                val packageName = getPackageName(className)
                // Header of the generated Java file. The body is appended uniform by uniform, and
                // the closing brace comes only from the block appended after the loop.
                var classCode = """
                    package $packageName;
                    import android.opengl.GLES20;
                    import androidx.annotation.Size;
                    import androidx.annotation.WorkerThread;
                    import ly.img.android.opengl.canvas.GlFragmentShader;
                    import ly.img.android.opengl.canvas.GlProgram;
                    import ly.img.android.opengl.canvas.GlVertexShader;
                    import ly.img.android.opengl.textures.GlTexture;
                    import ly.img.android.opengl.textures.GlVirtualMipMapTexture;
                    public abstract class $baseProgramClassName extends GlProgram {
                """.trimIndent()
                // Each sampler or virtualMipMap2D uniform gets the next texture unit in order of
                // appearance: GL_TEXTURE0, GL_TEXTURE1 and so on. A sampler array takes one unit
                // per element.
                var textureIndex = 0
                // Collects the name of every handle field declared below, including the two extra
                // ones of each virtualMipMap2D, so onHandlesInvalid can reset them all.
                val handleList = mutableListOf<String>()
                parse
                    .getCommandSetByParser(ShaderParse.PARAM_UNIFORM)
                    .forEach { command ->
                        var methodName: String
                        // The raw declaration text feeds the PARAM_UNIFORM lookups below. For
                        // virtualMipMap2D it is also the exact text replaced in the fragment
                        // source.
                        val shaderCode = command.commandCode
                        // The GLSL name names the handle field, the getUniform lookup string and
                        // the setter parameter, and it is the base for the setter name.
                        val uniformName = ShaderParse.PARAM_UNIFORM.getIdentifier(shaderCode)
                        // coerceAtLeast(1) makes a non-array uniform count as one element. The
                        // same number then serves as the GL count argument and as the
                        // scalar-versus-array switch below.
                        val uniformLength = ShaderParse.PARAM_UNIFORM.getArrayLength(shaderCode)
                            .coerceAtLeast(1)

                        methodName = uniformName
                        // With the u_ prefix, every occurrence of u_ is removed and the rest is
                        // capitalised behind setUniform, so u_color becomes setUniformColor.
                        // Otherwise set is prepended, so color becomes setColor. Capitalisation
                        // uses the default locale.
                        methodName = when {
                            methodName.startsWith("u_") -> "setUniform" +
                                methodName.replace("u_", "").let {
                                    it.substring(0, 1).uppercase(Locale.getDefault()) +
                                        it.substring(1)
                                }
                            else -> "set" +
                                methodName.let {
                                    it.substring(0, 1).uppercase(Locale.getDefault()) +
                                        it.substring(1)
                                }
                        }

                        // Every uniform, whatever its type, gets a -1 handle field and an entry in
                        // handleList. A type matched by no branch of the when below ends up with
                        // only that field and no setter.
                        handleList.add("${uniformName}_handle")
                        classCode += "\n" +
                            "\tprivate int ${uniformName}_handle = -1;\n" +
                            ""
                        // Java statement placed at the start of each setter body. getUniform runs
                        // only while the handle is still -1, so the lookup happens once until
                        // onHandlesInvalid resets it. trimMargin strips the indentation up to the
                        // bar.
                        var handleGenerator = """
                    |    if (${uniformName}_handle == -1) ${uniformName}_handle = this.getUniform("$uniformName");
                    """.trimMargin()
                        val handleName = "${uniformName}_handle"
                        // Dispatches on the GLSL type. In branches that check the relation type, a
                        // relative or absolute marking adds a public converting wrapper under the
                        // plain name and moves the real GL call to a method with a RawData suffix.
                        when (ShaderParse.PARAM_UNIFORM.getType(shaderCode)) {
                            "mat4" -> {
                                // Matrix uniforms take one flat float array, not transposed, read
                                // from offset 0. @Size is rows times columns times count, so mat4
                                // u_m[2] needs 32 floats and sends count 2. Matrix branches do not
                                // look at any relation marking.
                                classCode += generateMethod(
                                    methodName = methodName,
                                    parameters = "@Size(${4 * 4 * uniformLength}) float[] $uniformName",
                                    content = "$handleGenerator" +
                                        "GLES20.glUniformMatrix4fv($handleName, ${uniformLength}, false, $uniformName, 0);"
                                )
                            }
                            "mat3" -> {
                                // Same shape with 3*3 floats per element, so a single mat3 takes 9
                                // floats.
                                classCode += generateMethod(
                                    methodName = methodName,
                                    parameters = "@Size(${3 * 3 * uniformLength}) float[] $uniformName",
                                    content =
                                        "${handleGenerator}GLES20.glUniformMatrix3fv($handleName, $uniformLength, false, $uniformName, 0);"
                                )
                            }
                            "mat2" -> {
                                // Same shape with 2*2 floats per element, so mat2 u_m[3] takes 12
                                // floats.
                                classCode += generateMethod(
                                    methodName = methodName,
                                    parameters = "@Size(${2 * 2 * uniformLength}) float[] $uniformName",
                                    content = "$handleGenerator" +
                                        "GLES20.glUniformMatrix2fv($handleName, ${uniformLength}, false, $uniformName, 0);"
                                )
                            }
                            "float" -> {
                                // Check if an relation needs to be converted
                                when (ShaderParse.PARAM_UNIFORM.getRelationType(shaderCode)) {
                                    // For a relative u_radius, the public setUniformRadius(float)
                                    // passes its argument through the inherited convertRelative
                                    // and forwards the result to setUniformRadiusRawData. That
                                    // RawData method is the GL setter generated after this when.
                                    RELATIVE -> {
                                        classCode += generateMethod(
                                            methodName = methodName,
                                            parameters = "float $uniformName",
                                            content = "$methodName" +
                                                "RawData(convertRelative($uniformName));"
                                        )
                                        // Renaming here gives the GL setter generated below the
                                        // RawData name, leaving the plain name to the converting
                                        // wrapper.
                                        methodName = "${methodName}RawData"
                                    }
                                    // Absolute markings work the same way, but through
                                    // convertAbsolute.
                                    ABSOLUTE -> {
                                        classCode += generateMethod(
                                            methodName = methodName,
                                            parameters = "float $uniformName",
                                            content = "$methodName" +
                                                "RawData(convertAbsolute($uniformName));"
                                        )
                                        methodName = "${methodName}RawData"
                                    }
                                    else -> Unit
                                }

                                // A scalar float uses glUniform1f. A float array takes a float[]
                                // of exactly the count and is sent with glUniform1fv, so float
                                // u_w[5] sends five values.
                                classCode += if (uniformLength == 1) {
                                    generateMethod(
                                        methodName = methodName,
                                        parameters = "float $uniformName",
                                        content = "${handleGenerator}GLES20.glUniform1f($handleName, $uniformName);"
                                    )
                                } else {
                                    generateMethod(
                                        methodName = methodName,
                                        parameters = "@Size($uniformLength) float[] $uniformName",
                                        content = "${handleGenerator}GLES20.glUniform1fv($handleName, $uniformLength, $uniformName, 0);"
                                    )
                                }
                            }
                            "vec4", "uvec4" -> {
                                // Check if an relation needs to be converted
                                when (ShaderParse.PARAM_UNIFORM.getRelationType(shaderCode)) {
                                    // convertRelative is called once with all four components, and
                                    // its single result is forwarded to the RawData setter
                                    // generated below.
                                    RELATIVE -> {
                                        classCode += generateMethod(
                                            methodName = methodName,
                                            parameters = "float ${uniformName}X, float ${uniformName}Y, float ${uniformName}Z, float ${uniformName}W",
                                            content = "$methodName" +
                                                "RawData(convertRelative(${uniformName}X,${uniformName}Y,${uniformName}Z,${uniformName}W));"
                                        )
                                        // As with float, the GL setters generated below then carry
                                        // the RawData suffix.
                                        methodName = "${methodName}RawData"
                                    }
                                    ABSOLUTE -> {
                                        classCode += generateMethod(
                                            methodName = methodName,
                                            parameters = "float ${uniformName}X, float ${uniformName}Y, float ${uniformName}Z, float ${uniformName}W",
                                            content = "$methodName" +
                                                "RawData(convertAbsolute(${uniformName}X,${uniformName}Y,${uniformName}Z,${uniformName}W));"
                                        )
                                        methodName = "${methodName}RawData"
                                    }
                                    else -> Unit
                                }

                                // A single vec4 also gets a four-component overload under the same
                                // name, so it can be set either from four floats or from an array.
                                if (uniformLength == 1) {
                                    classCode += generateMethod(
                                        methodName = methodName,
                                        parameters = "float ${uniformName}X, float ${uniformName}Y, float ${uniformName}Z, float ${uniformName}W",
                                        content = "${handleGenerator}GLES20.glUniform4f($handleName, ${uniformName}X, ${uniformName}Y, ${uniformName}Z, ${uniformName}W);"
                                    )
                                }
                                // The float[] overload is generated for every vec4, scalar or
                                // array. Its @Size is 4 times the count, so vec4 u_c[3] needs 12
                                // floats sent through glUniform4fv.
                                classCode += generateMethod(
                                    methodName = methodName,
                                    parameters = "@Size(${4 * uniformLength}) float[] $uniformName",
                                    content = "${handleGenerator}GLES20.glUniform4fv($handleName, $uniformLength, $uniformName, 0);"
                                )
                            }
                            "vec3", "uvec3" -> {
                                // vec3 has no converter, so either marking throws and, since
                                // nothing catches it, aborts process. An unmarked vec3 falls
                                // through to the setters.
                                when (ShaderParse.PARAM_UNIFORM.getRelationType(shaderCode)) {
                                    RELATIVE -> throw RuntimeException("No absolute ore relative converting for vec3")
                                    ABSOLUTE -> throw RuntimeException("No absolute ore relative converting for vec3")
                                    else -> Unit
                                }
                                // Same overload pair as vec4, with three components; vec3 u_p[2]
                                // needs 6 floats.
                                if (uniformLength == 1) {
                                    classCode += generateMethod(
                                        methodName = methodName,
                                        parameters = "float ${uniformName}X, float ${uniformName}Y, float ${uniformName}Z",
                                        content = "${handleGenerator}GLES20.glUniform3f($handleName, ${uniformName}X, ${uniformName}Y, ${uniformName}Z);"
                                    )
                                }
                                classCode += generateMethod(
                                    methodName = methodName,
                                    parameters = "@Size(${3 * uniformLength}) float[] $uniformName",
                                    content = "${handleGenerator}GLES20.glUniform3fv($handleName, $uniformLength, $uniformName, 0);"
                                )
                            }
                            "vec2", "uvec2" -> {
                                // Check if an relation needs to be converted
                                when (ShaderParse.PARAM_UNIFORM.getRelationType(shaderCode)) {
                                    // Two-component wrappers: for u_offset, setUniformOffset(x, y)
                                    // forwards convertRelative(x, y) to setUniformOffsetRawData.
                                    RELATIVE -> {
                                        classCode += generateMethod(
                                            methodName = methodName,
                                            parameters = "float ${uniformName}X, float ${uniformName}Y",
                                            content = "$methodName" +
                                                "RawData(convertRelative(${uniformName}X,${uniformName}Y));"
                                        )
                                        methodName = "${methodName}RawData"
                                    }
                                    ABSOLUTE -> {
                                        classCode += generateMethod(
                                            methodName = methodName,
                                            parameters = "float ${uniformName}X, float ${uniformName}Y",
                                            content = "$methodName" +
                                                "RawData(convertAbsolute(${uniformName}X,${uniformName}Y));"
                                        )
                                        methodName = "${methodName}RawData"
                                    }
                                    else -> Unit
                                }

                                // A single vec2 gets an (x, y) overload besides the float[]
                                // overload; vec2 u_v[4] needs 8 floats.
                                if (uniformLength == 1) {
                                    classCode += generateMethod(
                                        methodName = methodName,
                                        parameters = "float ${uniformName}X, float ${uniformName}Y",
                                        content = "${handleGenerator}GLES20.glUniform2f($handleName, ${uniformName}X, ${uniformName}Y);"
                                    )
                                }
                                classCode += generateMethod(
                                    methodName = methodName,
                                    parameters = "@Size(${2 * uniformLength}) float[] $uniformName",
                                    content = "${handleGenerator}GLES20.glUniform2fv($handleName, $uniformLength, $uniformName, 0);"
                                )
                            }
                            "ivec2" -> {
                                // Check if an relation needs to be converted
                                when (ShaderParse.PARAM_UNIFORM.getRelationType(shaderCode)) {
                                    // Integer vectors accept only the absolute conversion. A
                                    // relative marking throws and stops processing.
                                    RELATIVE -> {
                                        throw RuntimeException("A Relative int value makes no sense")
                                    }
                                    ABSOLUTE -> {
                                        // The absolute wrapper takes int components and forwards
                                        // convertAbsolute's result to the RawData setter below.
                                        classCode += generateMethod(
                                            methodName = methodName,
                                            parameters = "int ${uniformName}X, int ${uniformName}Y",
                                            content = "$methodName" +
                                                "RawData(convertAbsolute(${uniformName}X,${uniformName}Y));"
                                        )
                                        methodName = "${methodName}RawData"
                                    }
                                    else -> Unit
                                }

                                // Int overloads go through glUniform2i and glUniform2iv; ivec2
                                // u_i[3] needs 6 ints.
                                if (uniformLength == 1) {
                                    classCode += generateMethod(
                                        methodName = methodName,
                                        parameters = "int ${uniformName}X, int ${uniformName}Y",
                                        content = "${handleGenerator}GLES20.glUniform2i($handleName, ${uniformName}X, ${uniformName}Y);"
                                    )
                                }
                                classCode += generateMethod(
                                    methodName = methodName,
                                    parameters = "@Size(${2 * uniformLength}) int[] $uniformName",
                                    content = "${handleGenerator}GLES20.glUniform2iv($handleName, $uniformLength, $uniformName, 0);"
                                )
                            }
                            "ivec3" -> {
                                // ivec3 allows no conversion at all. Either marking throws, with
                                // the same message as vec3.
                                when (ShaderParse.PARAM_UNIFORM.getRelationType(shaderCode)) {
                                    RELATIVE -> throw RuntimeException("No absolute ore relative converting for vec3")
                                    ABSOLUTE -> throw RuntimeException("No absolute ore relative converting for vec3")
                                    else -> Unit
                                }
                                // A single ivec3 gets an (x, y, z) overload; ivec3 u_i[2] needs 6
                                // ints through glUniform3iv.
                                if (uniformLength == 1) {
                                    classCode += generateMethod(
                                        methodName = methodName,
                                        parameters = "int ${uniformName}X, int ${uniformName}Y, int ${uniformName}Z",
                                        content = "${handleGenerator}GLES20.glUniform3i($handleName, ${uniformName}X, ${uniformName}Y, ${uniformName}Z);"
                                    )
                                }
                                classCode += generateMethod(
                                    methodName = methodName,
                                    parameters = "@Size(${3 * uniformLength}) int[] $uniformName",
                                    content = "${handleGenerator}GLES20.glUniform3iv($handleName, $uniformLength, $uniformName, 0);"
                                )
                            }
                            "ivec4" -> {
                                // Check if an relation needs to be converted
                                when (ShaderParse.PARAM_UNIFORM.getRelationType(shaderCode)) {
                                    // As for ivec2, only absolute conversion is allowed here.
                                    RELATIVE -> {
                                        throw RuntimeException("A Relative int value makes no sense")
                                    }
                                    ABSOLUTE -> {
                                        classCode += generateMethod(
                                            methodName = methodName,
                                            parameters = "int ${uniformName}X, int ${uniformName}Y, int ${uniformName}Z, int ${uniformName}W",
                                            content = "$methodName" +
                                                "RawData(convertAbsolute(${uniformName}X,${uniformName}Y,${uniformName}Z,${uniformName}W));"
                                        )
                                        methodName = "${methodName}RawData"
                                    }
                                    else -> Unit
                                }

                                // ivec4 overloads use glUniform4i and glUniform4iv; ivec4 u_i[2]
                                // needs 8 ints.
                                if (uniformLength == 1) {
                                    classCode += generateMethod(
                                        methodName = methodName,
                                        parameters = "int ${uniformName}X, int ${uniformName}Y, int ${uniformName}Z, int ${uniformName}W",
                                        content = "${handleGenerator}GLES20.glUniform4i($handleName, ${uniformName}X, ${uniformName}Y, ${uniformName}Z, ${uniformName}W);"
                                    )
                                }
                                classCode += generateMethod(
                                    methodName = methodName,
                                    parameters = "@Size(${4 * uniformLength}) int[] $uniformName",
                                    content = "${handleGenerator}GLES20.glUniform4iv($handleName, $uniformLength, $uniformName, 0);"
                                )
                            }
                            "#INPUT_TYPE", "sampler1D", "sampler2D", // Texture
                            "sampler2DRect", // TextureQuad
                            "samplerCube", // TextureCube
                            "sampler3D", -> {
                                // A single texture binds to the unit fixed at generation time.
                                // Element i of a texture array binds to that unit plus i.
                                if (uniformLength == 1) {
                                    // A single texture is bound through its own bindTexture, using
                                    // the handle and the unit constant fixed at generation time.
                                    // If two single samplers came first, this one gets
                                    // GLES20.GL_TEXTURE2.
                                    classCode += generateMethod(
                                        methodName = methodName,
                                        parameters = "GlTexture $uniformName",
                                        content = "${handleGenerator}$uniformName.bindTexture($handleName, GLES20.GL_TEXTURE$textureIndex);"
                                    )
                                } else {
                                    // An array gets a per-instance int[] buffer that receives the
                                    // value each element's bindTexture returns. The whole buffer
                                    // is then sent in one glUniform1iv call. The buffer is not a
                                    // handle, so onHandlesInvalid leaves it alone.
                                    classCode += "\tprivate int[] ${uniformName}_values = new int[$uniformLength];\n"
                                    // For sampler2D u_lut[3] starting at unit 1, the elements bind
                                    // to GL_TEXTURE1 + 0, + 1 and + 2. This relies on the GL
                                    // texture unit constants being consecutive.
                                    classCode += generateMethod(
                                        methodName = methodName,
                                        parameters = "@Size($uniformLength) GlTexture[] $uniformName",
                                        content = "${handleGenerator}" +
                                            "for (int i = 0; i < $uniformLength; i++) { " +
                                            "\t ${uniformName}_values[i] = ${uniformName}[i].bindTexture(GLES20.GL_TEXTURE$textureIndex + i);" +
                                            "}" +
                                            "GLES20.glUniform1iv($handleName, $uniformLength, ${uniformName}_values, 0);"
                                    )
                                }
                                // Advancing by the count keeps units distinct: after u_lut[3] at
                                // unit 1, the next sampler starts at unit 4.
                                textureIndex += uniformLength
                            }
                            "virtualMipMap2D" -> {
                                // A virtualMipMap2D uniform is backed by two GL uniforms named
                                // with the lodRect and tex prefixes. The sorted map fixes their
                                // order, so the lodRect field and its lookup come first.
                                val params = sortedMapOf(
                                    Pair("lodRect", "lodRect$uniformName"),
                                    Pair("tex", "tex$uniformName")
                                )

                                // The lookup prefix is rebuilt for the two backing uniforms, each
                                // fetched on first use like any other handle.
                                handleGenerator = ""
                                params.forEach {
                                    val handleName = it.value
                                    // Each backing uniform gets its own -1 field and joins
                                    // handleList, so onHandlesInvalid resets it too. For example,
                                    // u_img gives lodRectu_img_handle and texu_img_handle.
                                    classCode += "\tprivate int ${handleName}_handle = -1;\n"
                                    handleList.add("${handleName}_handle")
                                    handleGenerator += "if (${handleName}_handle == -1) ${handleName}_handle = this.getUniform(\"${handleName}\");\n"
                                }
                                // The setter binds the texture to this uniform's unit through the
                                // tex handle. It then uploads getLodCount ivec4 values from
                                // getLodRectValues through the lodRect handle.
                                classCode += generateMethod(
                                    methodName = methodName,
                                    parameters = "GlVirtualMipMapTexture $uniformName",
                                    content = """
                                $handleGenerator${uniformName}.bindTexture(${params["tex"]}_handle, GLES20.GL_TEXTURE$textureIndex);
                                float offsetValue = $uniformName.getOffset();
                                int[] lodRectValues = $uniformName.getLodRectValues();
                                GLES20.glUniform4iv(${params["lodRect"]}_handle, ${uniformName}.getLodCount(), lodRectValues, 0);
                                
                                """.trimIndent()
                                )
                                // The declaration text is replaced case-sensitively in the
                                // fragment source with virtualMipMap2D#name#. This happens before
                                // the constructor is generated, so the source handed to
                                // GlFragmentShader carries that marker. Only the fragment source
                                // is searched.
                                fragmentShaderSource = fragmentShaderSource.replace(
                                    shaderCode,
                                    "virtualMipMap2D#${uniformName}#",
                                    false
                                )
                                // The mipmap texture occupies a single unit, so the next sampler
                                // gets the following one.
                                textureIndex++
                            }
                            "int", "uint" -> {
                                // Check if an relation needs to be converted
                                when (ShaderParse.PARAM_UNIFORM.getRelationType(shaderCode)) {
                                    // int and uint allow only absolute conversion; a relative
                                    // marking throws.
                                    RELATIVE -> {
                                        throw RuntimeException("A Relative int value makes no sense")
                                    }
                                    ABSOLUTE -> {
                                        classCode += generateMethod(
                                            methodName = methodName,
                                            parameters = "int $uniformName",
                                            content = "$methodName" +
                                                "RawData(convertAbsolute($uniformName));"
                                        )
                                        methodName = "${methodName}RawData"
                                    }
                                    else -> Unit
                                }

                                // Only a scalar int or uint gets a glUniform1i setter here.
                                if (uniformLength == 1) {
                                    classCode += generateMethod(
                                        methodName = methodName,
                                        parameters = "int $uniformName",
                                        content = "${handleGenerator}GLES20.glUniform1i($handleName, $uniformName);"
                                    )
                                }
                            }
                        }
                    }
                // After every uniform is handled, this appends onHandlesInvalid, which sets each
                // collected handle back to -1 so that every setter fetches its location again. It
                // also appends a constructor that passes both escaped sources to GlVertexShader
                // and GlFragmentShader. The fragment source used here already carries the
                // virtualMipMap2D markers.
                classCode += """
                    |   public void onHandlesInvalid() {
                    |   ${
                        handleList.joinToString("") { "        $it = -1;\n" }
                    }
                    |   }
                    |   public $baseProgramClassName() {
                    |       super(
                    |       new GlVertexShader(
                    |           "${escapeSource(vertexShaderSource)}"
                    |       ),
                    |       new GlFragmentShader(
                    |           "${escapeSource(fragmentShaderSource)}"
                    |       )
                    |       );
                    |   }
                    |}
                    """.trimMargin()

                // An IOException while creating or writing the file skips this class only. Nothing
                // is logged, and the remaining classes are still processed.
                try {
                    // Aggregating false makes the output isolating, tied by KSP only to the
                    // annotated class's own source file. The !! throws if the declaration has no
                    // containing file.
                    val file =
                        codeGenerator.createNewFile(
                            Dependencies(false, it.symbol.containingFile!!),
                            packageName,
                            baseProgramClassName,
                            "java"
                        )
                    // Write to file
                    OutputStreamWriter(
                        file
                    ).use { writer ->
                        writer.write(classCode)
                        // No charset is given to the writer, so the platform default is used. use
                        // closes the writer and its stream even if write throws.
                        writer.flush()
                    }
                } catch (e: IOException) {
                    // Returning from the lambda moves on to the next annotated class, and no error
                    // reaches KSP.
                    return@forEach
                }
            }
        // An empty list tells KSP that no symbols are deferred to a later round.
        return emptyList()
    }

    // Turns shader source into the body of a concatenated Java string literal
    private fun escapeSource(escape: String): String {
        // Three passes run in a fixed order. Quotes are escaped first, so the quotes inserted
        // later stay literal. CRLF is folded to LF, so no carriage return remains. Each LF then
        // ends the literal with an escaped newline, a plus and a real line break, and opens a new
        // quote. For the lines x; and y;, the result is x;\n" + on one line and "y; on the next,
        // with the caller adding the outer quotes. Since each continuation line starts with a
        // quote, the surrounding trimMargin leaves shader lines as they are.
        return escape
            .replace("\"", "\\\"")
            .replace("\r\n", "\n")
            .replace("\n", "\\n\" + \n \"")
    }

    /**
     * Drops the last dot-separated segment of a qualified name, so ly.img.Foo gives ly.img. A name
     * with no dot gives an empty string.
     */
    private fun getPackageName(classPath: String): String {
        // dropLastWhile removes empty pieces left by a trailing dot before the last real segment
        // is dropped, so a.b. gives a.
        val pack = classPath.split("[.]".toRegex()).dropLastWhile { it.isEmpty() }
        val packageName = StringBuilder()
        // Joins all segments but the last, with a dot before each one after the first.
        for (i in 0 until pack.size - 1) {
            if (i == 0) {
                packageName.append(pack[i])
            } else {
                packageName.append(".").append(pack[i])
            }
        }
        return packageName.toString()
    }

    /**
     * Wraps a body in a public void Java method with the given parameter list. Each newline in the
     * body is followed by two tabs, so continuation lines stay indented inside the method. The
     * result has no leading or trailing newline, so callers append it directly after the previous
     * member.
     */
    private fun generateMethod(
        methodName: String,
        parameters: String,
        content: String
    ): String = """
        |    public void $methodName($parameters) {
        |       ${content.replace("\n", "\n\t\t")}
        |    }
        """.trimMargin()
}
