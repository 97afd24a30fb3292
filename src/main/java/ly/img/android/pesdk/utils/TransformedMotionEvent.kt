/*
 * Wraps a touch event with an optional matrix and measures gestures against a start shared by all
 * instances. Every construction at a checkpoint records the kept pointers' screen positions,
 * including the screen copy made first for a transformed event. obtainTransformDifference then
 * maps that start and the current pointers through the matrix. It reports the move, scale and turn
 * since then as a pooled TransformDiff, which the caller recycles.
 */
package ly.img.android.pesdk.utils

import android.view.MotionEvent
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.RecyclerPool
import ly.img.android.pesdk.backend.model.chunk.Transformation

/** A touch event mapped by [transformation] (null: screen); a checkpoint starts the gesture that later events measure from. */
class TransformedMotionEvent(private val event: MotionEvent, private val transformation: Transformation?) {

    /**
     * Built before the init block below, so a transformed checkpoint records its start through
     * this copy.
     */
    val screenEvent: TransformedMotionEvent = if (transformation == null) this else TransformedMotionEvent(event, null)

    val pointerCount: Int
        get() = event.pointerCount

    val isCheckpoint: Boolean = event.actionMasked.let {
        it == MotionEvent.ACTION_DOWN || it == MotionEvent.ACTION_POINTER_DOWN || it == MotionEvent.ACTION_POINTER_UP
    }

    val isRelease: Boolean = event.actionMasked.let { it == MotionEvent.ACTION_UP || it == MotionEvent.ACTION_CANCEL }

    private var fixedCenterPoint: FloatArray? = null

    init {
        if (isCheckpoint && transformation == null) {
            // A lifting pointer is still in its own event, so it is left out; at most two pointers
            // are kept.
            val lifted = if (event.actionMasked == MotionEvent.ACTION_POINTER_UP) event.actionIndex else -1
            val kept = (0 until event.pointerCount).filter { it != lifted }.take(2)
            gestureStart = FloatArray(kept.size * 2) { if (it % 2 == 0) event.getX(kept[it / 2]) else event.getY(kept[it / 2]) }
        }
    }

    fun getPosition(index: Int): FloatArray = floatArrayOf(event.getX(index), event.getY(index)).also { transformation?.mapPoints(it) }

    fun setFixedCenterPoint(x: Float, y: Float) {
        fixedCenterPoint = floatArrayOf(x, y)
    }

    fun obtainTransformDifference(): TransformDiff {
        // Copied so the mapping does not overwrite the shared start.
        val start = gestureStart.copyOf().also { transformation?.mapPoints(it) }
        val now = getPosition(0)
        val center = fixedCenterPoint
        val diff = TransformDiff.POOL.obtain()
        // Two-point mode needs either a fixed centre, or two pointers now and two at the start.
        if (center != null || (pointerCount > 1 && start.size > 2)) {
            // The line measured: from the fixed centre to pointer 0, else from pointer 0 to pointer 1
            val startFrom = center ?: start
            val nowFrom = center ?: now
            val startTo = if (center != null) start else floatArrayOf(start[2], start[3])
            val nowTo = if (center != null) now else getPosition(1)
            val startX = startTo[0] - startFrom[0]
            val startY = startTo[1] - startFrom[1]
            val nowX = nowTo[0] - nowFrom[0]
            val nowY = nowTo[1] - nowFrom[1]
            diff.distance = Math.hypot(nowX.toDouble(), nowY.toDouble()).toFloat()
            diff.scale = diff.distance / Math.hypot(startX.toDouble(), startY.toDouble()).toFloat()
            // In degrees and not wrapped, so it lies between -360 and 360.
            diff.angleDiff = Math.toDegrees(Math.atan2(nowY.toDouble(), nowX.toDouble()) - Math.atan2(startY.toDouble(), startX.toDouble())).toFloat()
            // Example: pointers moving from (0,0),(10,0) to (0,0),(0,20) give scale 2, angle 90,
            // xDiff -5 and yDiff 10, which is the midpoint's move. With a fixed centre the move is
            // 0.
            diff.xDiff = if (center != null) 0f else (nowFrom[0] + nowTo[0] - startFrom[0] - startTo[0]) / 2
            diff.yDiff = if (center != null) 0f else (nowFrom[1] + nowTo[1] - startFrom[1] - startTo[1]) / 2
        } else {
            diff.distance = 0f
            diff.scale = 1f
            diff.angleDiff = 0f
            // With one pointer, only the move from the start counts, and the scale stays 1.
            diff.xDiff = now[0] - start[0]
            diff.yDiff = now[1] - start[1]
        }
        return diff
    }

    /** The change of a gesture: the move of the pointers' midpoint, the scale and turn of their line and its length. */
    class TransformDiff : Recyclable {
        override var alsoRecycled: Recyclable? = null
        var xDiff = 0f
        var yDiff = 0f
        var scale = 1f
        var angleDiff = 0f
        var distance = 0f

        override fun recycle() = POOL.recycle(this)

        internal companion object {
            val POOL = RecyclerPool { TransformDiff() }
        }
    }

    /**
     * Static state: the next checkpoint from any instance or thread overwrites it.
     */
    private companion object {
        /** The screen positions of the pointers at the gesture's last checkpoint, x and y in turn. */
        var gestureStart = FloatArray(2)
    }
}
