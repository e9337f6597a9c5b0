package ly.img.android.pesdk.annotations.gl

/**
 * Marks a class for which GlProgramAccessProcessor writes the GlProgram subclass named `create`.
 */
annotation class GlProgramCreate(
    val create: String,
    val vertexShaderCode: String,
    val fragmentShaderCode: String,
)
