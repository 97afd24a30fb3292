package ly.img.android.pesdk.backend.model.chunk

/** The head of a chain of recyclables: recycling the mark recycles all that is chained to it. */
class RecyclerMark private constructor() : Recyclable {
    override var alsoRecycled: Recyclable? = null

    /**
     * The chain's tail, where obtainIn appends; it starts as the mark itself.
     */
    var last: Recyclable = this

    override fun recycle() = POOL.recycle(this)

    companion object {
        private val POOL = RecyclerPool { RecyclerMark() }

        @JvmStatic
        fun obtain(): RecyclerMark = POOL.obtain().also { it.last = it }
    }
}
