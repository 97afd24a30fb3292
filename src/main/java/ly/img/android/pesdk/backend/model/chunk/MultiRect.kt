package ly.img.android.pesdk.backend.model.chunk

import android.graphics.RectF

class MultiRect : RectF(), Recyclable {
    override var alsoRecycled: Recyclable? = null

    /** Width / height. */
    val aspect: Double
        get() = width().toDouble() / height()

    /** Grows every side by [margin]. */
    fun addMargin(margin: Float) {
        set(left - margin, top - margin, right + margin, bottom + margin)
    }

    override fun recycle() = POOL.recycle(this)

    companion object {
        private val POOL = RecyclerPool { MultiRect() }

        /** An empty rect. */
        @JvmStatic
        fun obtain(): MultiRect = POOL.obtain().apply { setEmpty() }

        @JvmStatic
        fun obtain(left: Int, top: Int, right: Int, bottom: Int): MultiRect =
            POOL.obtain().apply { set(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat()) }

        /** Obtains a rect that is recycled together with [mark]. */
        @JvmStatic
        fun obtainIn(mark: RecyclerMark): MultiRect = obtain().also {
            mark.last.setAlsoRecyclable(it)
            mark.last = it
        }

        /**
         * A rect of the [width] to [height] aspect, scaled to fit the box and centred in it; empty
         * when the size is not known yet.
         */
        @JvmStatic
        fun generateCenteredRect(width: Int, height: Int, boxWidth: Float, boxHeight: Float): MultiRect {
            val rect = obtain()
            if (width > 0 && height > 0) {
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
