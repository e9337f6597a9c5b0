/*
 * Declares the inputs the two annotation processors read: a shader pair from which a GL program
 * class is generated, and listener functions bound to named state events. The empty classes give
 * the event functions their parameter types.
 */
package ly.img.example

import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.annotations.gl.GlProgramCreate

// Shaders that GlProgramAccessProcessor turns into the abstract GlProgram subclass GlProgramExample.
@GlProgramCreate(
    create = "GlProgramExample",
    vertexShaderCode = """
        attribute vec4 a_position;
        uniform mat4 u_matrix;
        uniform float u_time;
        varying vec2 v_texCoord;
        void main() {
            v_texCoord = a_position.xy * u_time;
            gl_Position = u_matrix * a_position;
        }
    """,
    fragmentShaderCode = """
        precision mediump float;
        // u_time is declared in both shaders
        uniform float u_time;
        uniform #RELATIVE float u_radius;
        uniform vec4 u_color;
        uniform vec2 u_offsets[4];
        uniform sampler2D u_image;
        varying vec2 v_texCoord;
        void main() {
            gl_FragColor = texture2D(u_image, v_texCoord + u_offsets[0] * u_radius) * u_color * u_time;
        }
    """,
)
class ExampleShader

class TransformSettings
class LayerListSettings

// Functions that OnEventsProcessor calls through the generated $ExampleView_EventAccessor.
open class ExampleView {
    /**
     * Fires on either event; doInitCall makes the generated accessor also call it when either
     * event has an init call.
     */
    @OnEvent("TransformSettings.TRANSFORM", "LayerListSettings.SELECTED_LAYER", doInitCall = true)
    fun onTransformChanged(transform: TransformSettings) {}

    /**
     * Scheduled with a time-out of 30 on the caller and skipped on reverts; each parameter is
     * fetched as the caller's state model of its class.
     */
    @OnEvent("LayerListSettings.LAYER_LIST", triggerDelay = 30, ignoreReverts = true)
    protected fun onLayersChanged(layers: LayerListSettings, transform: TransformSettings) {}

    /**
     * Takes no parameters, so nothing is fetched for it; it shares the TRANSFORM event with
     * onTransformChanged.
     */
    @OnEvent("TransformSettings.TRANSFORM")
    fun redraw() {}
}
