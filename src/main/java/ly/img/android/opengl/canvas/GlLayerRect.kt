/*
 * Builds the four corners of a drawn quad into direct float buffers and hands them to a GL program
 * as vertex attributes. setShape and setBackgroundTexture map a rect through a matrix into clip
 * and background coordinates. enable then binds the three buffers by attribute name, draw issues
 * one strip, and disable turns the same attributes off. Calls must follow that order on the GL
 * thread.
 */
package ly.img.android.opengl.canvas

import android.graphics.RectF
import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.opengl.programs.GlProgram

/** A quad drawn as a triangle strip, with texture coordinates over it and over a background. */
class GlLayerRect {
    private val position = floatBuffer()
    /**
     * Corners go left-top, right-top, left-bottom, right-bottom, so the strip's two triangles
     * cover the quad; the other two buffers use the same order.
     */
    private val textureCoordinates = floatBuffer().apply { put(floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)).position(0) }
    private val backgroundCoordinates = floatBuffer()
    private var enabledAttributes = IntArray(0)

    /** The shape's corners, mapped by [matrix], as clip coordinates of [region]. */
    fun setShape(shape: RectF, matrix: Transformation, region: RectF) =
        putCorners(position, shape, matrix) { x, y ->
            floatArrayOf((x - region.left) / region.width() * 2 - 1, 1 - (y - region.top) / region.height() * 2)
        }

    fun setBackgroundTexture(shape: RectF, matrix: Transformation, background: RectF) =
        putCorners(backgroundCoordinates, shape, matrix) { x, y ->
            floatArrayOf((x - background.left) / background.width(), (y - background.top) / background.height())
        }

    fun enable(program: GlProgram) {
        // use() runs first and builds the program if needed, so the attribute lookups below see
        // the linked program.
        program.use()
        val buffers = mapOf("a_position" to position, "a_texCoord" to textureCoordinates, "a_backgroundTexCoord" to backgroundCoordinates)
        enabledAttributes = buffers.map { (name, buffer) ->
            program.getAttributeLocation(name).also {
                GLES20.glEnableVertexAttribArray(it)
                GLES20.glVertexAttribPointer(it, 2, GLES20.GL_FLOAT, false, 0, buffer)
            }
        }.toIntArray()
    }

    fun draw() = GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

    fun disable() = enabledAttributes.forEach { GLES20.glDisableVertexAttribArray(it) }

    private fun putCorners(buffer: FloatBuffer, shape: RectF, matrix: Transformation, convert: (Float, Float) -> FloatArray) {
        val corners = floatArrayOf(shape.left, shape.top, shape.right, shape.top, shape.left, shape.bottom, shape.right, shape.bottom)
        matrix.mapPoints(corners)
        buffer.position(0)
        for (i in 0 until 4) buffer.put(convert(corners[2 * i], corners[2 * i + 1]))
        // Rewound after writing, since glVertexAttribPointer reads from the buffer's current
        // position.
        buffer.position(0)
    }

    private fun floatBuffer() = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
}
