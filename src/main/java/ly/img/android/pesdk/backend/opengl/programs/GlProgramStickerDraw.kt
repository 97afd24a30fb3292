/*
 * Feeds the sticker shader its texture, its colour matrix with offsets, and its striping values.
 * The program must be in use, as it is after GlLayerRect.enable, because glUniform writes to the
 * current program.
 */
package ly.img.android.pesdk.backend.opengl.programs

import android.graphics.ColorMatrix
import android.opengl.GLES20
import ly.img.android.opengl.textures.GlCanvasTexture

/** Draws the sticker texture through a colour matrix, striped with the outside line colour where it lies outside the crop. */
class GlProgramStickerDraw : GlProgram(VERTEX_SHADER, FRAGMENT_SHADER) {
    private var useDynamicInput = false

    /** Dynamic: a changed texture is uploaded again on bind; static: only the first time. */
    fun setUseDynamicInput(dynamic: Boolean) {
        useDynamicInput = dynamic
    }

    fun setUniformImage(texture: GlCanvasTexture) {
        // Binds unit 0 and points the sampler at 0; any upload happens here, so this must be
        // called on the GL thread.
        texture.bindTexture(0, useDynamicInput)
        GLES20.glUniform1i(getUniformLocation("u_image"), 0)
    }

    /** Android's 4×5 matrix, for colours of 0..255; null is the identity. */
    fun setAndroidColorMatrix(colorMatrix: ColorMatrix?) {
        val values = (colorMatrix ?: ColorMatrix()).array
        // GLSL matrices are column-major: column c holds the factors of input channel c
        val matrix = FloatArray(16) { values[(it % 4) * 5 + it / 4] }
        GLES20.glUniformMatrix4fv(getUniformLocation("u_colorMatrix"), 1, false, matrix, 0)
        // The offsets are the fifth column, scaled from 0..255 to the shader's 0..1.
        GLES20.glUniform4f(getUniformLocation("u_colorOffset"), values[4] / 255f, values[9] / 255f, values[14] / 255f, values[19] / 255f)
    }

    fun setUniformOutsideLineColor(rgba: FloatArray) = GLES20.glUniform4fv(getUniformLocation("u_outsideLineColor"), 1, rgba, 0)

    /**
     * Multiplies x before it is added to y, which sets the slant of the stripes.
     */
    fun setUniformOutsideLineAspect(aspect: Float) = GLES20.glUniform1f(getUniformLocation("u_outsideLineAspect"), aspect)

    /**
     * A background coordinate of 0.5 maps to the centre. Example: centre 0.5, width 0.2 and
     * coordinate 1.5 give 0.5 + 1.0 × 0.2 = 0.7.
     */
    fun setUniformOutsideRangeRect(centerX: Float, centerY: Float, width: Float, height: Float) =
        GLES20.glUniform4f(getUniformLocation("u_outsideRangeRect"), centerX, centerY, width, height)

    private companion object {
        const val VERTEX_SHADER = """
attribute vec4 a_position;
attribute vec2 a_texCoord;
attribute vec2 a_backgroundTexCoord;
varying vec2 v_texCoord;
varying vec2 v_backgroundTexCoord;
void main() {
    gl_Position = a_position;
    v_texCoord = a_texCoord;
    v_backgroundTexCoord = a_backgroundTexCoord;
}
"""

        // A background coordinate outside 0..1 marks a fragment outside the crop. There the fract
        // of the weighted sum times 40 picks the stripe: 0.01 gives 0.4, which stays plain, and
        // 0.02 gives 0.8, which is lined.
        const val FRAGMENT_SHADER = """
precision mediump float;
uniform sampler2D u_image;
uniform mat4 u_colorMatrix;
uniform vec4 u_colorOffset;
uniform vec4 u_outsideLineColor;
uniform float u_outsideLineAspect;
uniform vec4 u_outsideRangeRect;
varying vec2 v_texCoord;
varying vec2 v_backgroundTexCoord;
void main() {
    vec4 color = clamp(u_colorMatrix * texture2D(u_image, v_texCoord) + u_colorOffset, 0.0, 1.0);
    if (any(lessThan(v_backgroundTexCoord, vec2(0.0))) || any(greaterThan(v_backgroundTexCoord, vec2(1.0)))) {
        // the crop's coordinate as a fraction of the paint region
        vec2 paintPosition = u_outsideRangeRect.xy + (v_backgroundTexCoord - 0.5) * u_outsideRangeRect.zw;
        float stripe = step(0.5, fract((paintPosition.x * u_outsideLineAspect + paintPosition.y) * 40.0));
        color = mix(color, vec4(u_outsideLineColor.rgb * color.a, color.a), stripe * u_outsideLineColor.a);
    }
    gl_FragColor = color;
}
"""
    }
}
