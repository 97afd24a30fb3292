package ly.img.android.opengl.textures

import android.graphics.Bitmap
import android.graphics.Canvas
import android.opengl.GLES20
import android.opengl.GLUtils
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** A GL texture whose pixels are drawn with a Canvas, from any thread; they are uploaded on the GL thread when it is bound. */
class GlCanvasTexture(width: Int, height: Int) {
    private val lock = ReentrantLock()
    private var bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    private var canvas = Canvas(bitmap)

    /** 0 until [setBehave] made the texture. */
    @Volatile
    private var textureHandle = 0
    /**
     * Both flags are read and written only while holding the lock.
     */
    private var isUploaded = false
    private var isChanged = false

    val textureWidth: Int
        get() = bitmap.width
    val textureHeight: Int
        get() = bitmap.height

    /**
     * Must run on the GL thread. Until it has run, lockCanvas returns null.
     */
    fun setBehave(filter: Int, wrap: Int) {
        textureHandle = IntArray(1).also { GLES20.glGenTextures(1, it, 0) }[0]
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap)
    }

    fun setSize(width: Int, height: Int) = lock.withLock {
        if (width != bitmap.width || height != bitmap.height) {
            // Only a different size makes a new, blank bitmap. The same size keeps the pixels and
            // needs no new upload.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            canvas = Canvas(bitmap)
            isChanged = true
        }
    }

    /** A locked canvas on the texture's pixels, or null before [setBehave]; [unlock] when done. */
    fun lockCanvas(): Canvas? {
        // Checked before locking, so a null return leaves the lock free and needs no unlock.
        if (textureHandle == 0) return null
        lock.lock()
        return canvas
    }

    fun unlock() {
        // Marked while still holding the lock, so bindTexture cannot upload in between and miss
        // the change.
        isChanged = true
        lock.unlock()
    }

    /** Binds the texture to that unit, uploading its pixels the first time and, when [uploadChanges], after each change; GL thread. */
    fun bindTexture(unit: Int, uploadChanges: Boolean) = lock.withLock {
        // Unit n selects GL_TEXTURE0 + n.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle)
        // Without uploadChanges only the first bind uploads, and later binds keep the first
        // pixels.
        if (!isUploaded || (uploadChanges && isChanged)) {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
            isUploaded = true
            isChanged = false
        }
    }
}
