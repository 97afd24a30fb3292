/*
 * A pooled Matrix whose obtain resets it to identity. obtainInverted returns a pooled identity
 * when this matrix has no inverse, because invert then leaves its target unchanged.
 */
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Matrix

class Transformation : Matrix(), Recyclable {
    override var alsoRecycled: Recyclable? = null

    fun obtainInverted(): Transformation = obtain().also { invert(it) }

    override fun recycle() = POOL.recycle(this)

    companion object {
        private val POOL = RecyclerPool { Transformation() }

        @JvmStatic
        fun obtain(): Transformation = POOL.obtain().apply { reset() }
    }
}
