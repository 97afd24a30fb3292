/*
 * Holds the shader sources and builds the program lazily: the first use or location lookup
 * compiles both shaders, links them and keeps the handle.
 */
package ly.img.android.pesdk.backend.opengl.programs

import android.opengl.GLES20

/** A GL program, compiled and linked from its sources on first use; GL thread. */
abstract class GlProgram(private val vertexSource: String, private val fragmentSource: String) {
    /**
     * 0 means not yet built; handle() replaces it only after a successful link.
     */
    private var programHandle = 0

    fun use() = GLES20.glUseProgram(handle())

    fun getAttributeLocation(name: String) = GLES20.glGetAttribLocation(handle(), name)

    fun getUniformLocation(name: String) = GLES20.glGetUniformLocation(handle(), name)

    private fun handle(): Int {
        if (programHandle == 0) {
            val program = GLES20.glCreateProgram()
            GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, vertexSource))
            GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource))
            GLES20.glLinkProgram(program)
            // A failed link or compile throws IllegalStateException carrying GL's info log, and
            // the handle stays 0, so the next call tries again.
            check(status(program, GLES20.GL_LINK_STATUS, GLES20::glGetProgramiv)) { GLES20.glGetProgramInfoLog(program) }
            programHandle = program
        }
        return programHandle
    }

    private fun compile(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        check(status(shader, GLES20.GL_COMPILE_STATUS, GLES20::glGetShaderiv)) { GLES20.glGetShaderInfoLog(shader) }
        return shader
    }

    /**
     * Reads one status value into a one-element array and compares it with GL_TRUE.
     */
    private fun status(handle: Int, name: Int, query: (Int, Int, IntArray, Int) -> Unit) =
        IntArray(1).also { query(handle, name, it, 0) }[0] == GLES20.GL_TRUE
}
