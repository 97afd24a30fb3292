/*
 * A pooled RectF with an aspect ratio, margin growth and a helper that fits a size centred in a
 * box.
 */
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.RectF

class MultiRect : RectF(), Recyclable {
    override var alsoRecycled: Recyclable? = null

    /**
     * Width over height; a height of 0 gives Infinity or NaN.
     */
    val aspect: Double
        get() = width().toDouble() / height()

    fun addMargin(margin: Float) {
        set(left - margin, top - margin, right + margin, bottom + margin)
    }

    override fun recycle() = POOL.recycle(this)

    companion object {
        private val POOL = RecyclerPool { MultiRect() }

        // Cleared here because pooled rects keep their old values.
        @JvmStatic
        fun obtain(): MultiRect = POOL.obtain().apply { setEmpty() }

        @JvmStatic
        fun obtain(left: Int, top: Int, right: Int, bottom: Int): MultiRect =
            POOL.obtain().apply { set(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat()) }

        @JvmStatic
        fun obtainIn(mark: RecyclerMark): MultiRect = obtain().also {
            mark.last.setAlsoRecyclable(it)
            mark.last = it
        }

        /** A rect of that aspect, fitted and centred in the box; empty while the size is unknown. */
        @JvmStatic
        fun generateCenteredRect(width: Int, height: Int, boxWidth: Float, boxHeight: Float): MultiRect {
            val rect = obtain()
            if (width > 0 && height > 0) {
                // Example: 200×100 in a 100×100 box gives scale 0.5, so a 100×50 rect offset by
                // (0, 25), giving 0,25,100,75.
                val scale = Math.min(boxWidth / width, boxHeight / height)
                val scaledWidth = width * scale
                val scaledHeight = height * scale
                rect.set(0f, 0f, scaledWidth, scaledHeight)
                rect.offset((boxWidth - scaledWidth) / 2, (boxHeight - scaledHeight) / 2)
            }
            return rect
        }
    }
}
