/*
 * Pooled objects that each chain at most one more, so recycling the first frees the whole chain.
 */
package ly.img.android.pesdk.backend.model.chunk

interface Recyclable {
    /** The object recycled together with this one. */
    var alsoRecycled: Recyclable?

    fun setAlsoRecyclable(recyclable: Recyclable) {
        alsoRecycled = recyclable
    }

    fun recycle()
}

class RecyclerPool<T : Recyclable>(private val create: () -> T) {
    private val unused = ArrayDeque<T>()

    fun obtain(): T = synchronized(unused) { unused.removeLastOrNull() } ?: create()

    fun recycle(item: T) {
        val chained = item.alsoRecycled
        // Cleared before pooling so a reused item starts unchained; the chained one is recycled
        // afterwards, outside the lock.
        item.alsoRecycled = null
        synchronized(unused) { unused.addLast(item) }
        chained?.recycle()
    }
}
