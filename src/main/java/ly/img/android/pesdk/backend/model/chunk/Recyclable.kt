package ly.img.android.pesdk.backend.model.chunk

/** An object from a [RecyclerPool] that can carry one more recyclable, given back together with it. */
interface Recyclable {
    /** The object recycled together with this one. */
    var alsoRecycled: Recyclable?

    fun setAlsoRecyclable(recyclable: Recyclable) {
        alsoRecycled = recyclable
    }

    /** Gives this object back to its pool, then the one chained to it. */
    fun recycle()
}

/** A thread-safe store of unused objects of one type. */
class RecyclerPool<T : Recyclable>(private val create: () -> T) {
    private val unused = ArrayDeque<T>()

    fun obtain(): T = synchronized(unused) { unused.removeLastOrNull() } ?: create()

    fun recycle(item: T) {
        val chained = item.alsoRecycled
        item.alsoRecycled = null
        synchronized(unused) { unused.addLast(item) }
        chained?.recycle()
    }
}
