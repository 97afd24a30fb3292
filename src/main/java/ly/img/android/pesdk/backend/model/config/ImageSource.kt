/*
 * Wraps a Drawable to report its intrinsic size and whether it is a plain bitmap, and to rasterize
 * it at any size.
 */
package ly.img.android.pesdk.backend.model.config

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Size

class ImageSource(private val drawable: Drawable) {
    /**
     * Either side is -1 for a drawable that has no intrinsic size.
     */
    val size: Size
        get() = Size(drawable.intrinsicWidth, drawable.intrinsicHeight)

    val isVector: Boolean
        get() = drawable !is BitmapDrawable

    /** The picture drawn into a new bitmap of that size; null for a size below 1. */
    fun getBitmap(width: Int, height: Int, filter: Boolean): Bitmap? {
        if (width < 1 || height < 1) return null
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
            // Changes the drawable's own bounds and filter flag, which stay set after this call.
            drawable.setBounds(0, 0, width, height)
            drawable.isFilterBitmap = filter
            drawable.draw(Canvas(it))
        }
    }
}
