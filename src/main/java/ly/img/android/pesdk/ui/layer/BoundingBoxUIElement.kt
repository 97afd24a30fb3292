package ly.img.android.pesdk.ui.layer

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import ly.img.android.pesdk.backend.model.chunk.Transformation

/** The outline of a turned box given in image coordinates, with a handle on each corner, drawn on the screen. */
class BoundingBoxUIElement {
    /**
     * Assigned by reference, not copied.
     */
    var worldTransformation = Transformation()

    private var x = 0f
    private var y = 0f
    private var rotation = 0f
    private var width = 0f
    private var height = 0f

    private val edges = List(4) { EdgeUIElement() }

    private val paint = Paint().apply {
        isAntiAlias = true
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 2f
    }

    fun setPos(x: Float, y: Float) {
        this.x = x
        this.y = y
    }

    fun setRotation(degrees: Float) {
        rotation = degrees
    }

    fun setSize(width: Float, height: Float) {
        this.width = width
        this.height = height
    }

    fun draw(canvas: Canvas) {
        val corners = screenCorners()
        for (i in 0 until 4) {
            val next = (i + 1) % 4
            canvas.drawLine(corners[2 * i], corners[2 * i + 1], corners[2 * next], corners[2 * next + 1], paint)
        }
        edges.forEach { it.draw(canvas) }
    }

    fun getTouchedElement(screenPosition: FloatArray): EdgeUIElement? {
        // Called so the handles get the current corners before the hit test.
        screenCorners()
        // When reaches overlap, the first handle in corner order wins.
        return edges.firstOrNull { it.isInTouchReach(screenPosition[0], screenPosition[1]) }
    }

    /** The four corners on the screen, going round, x and y in turn; the handles are moved onto them. */
    private fun screenCorners(): FloatArray {
        // Corners around the centre in order: top-left, top-right, bottom-right, bottom-left.
        // Handle i sits on corner i.
        val corners = floatArrayOf(-width / 2, -height / 2, width / 2, -height / 2, width / 2, height / 2, -width / 2, height / 2)
        Transformation.obtain().apply {
            // Rotate about the centre, move to (x, y) in image coordinates, then map to the
            // screen. The order matters.
            postRotate(rotation)
            postTranslate(x, y)
            postConcat(worldTransformation)
            mapPoints(corners)
            recycle()
        }
        edges.forEachIndexed { i, edge ->
            edge.x = corners[2 * i]
            edge.y = corners[2 * i + 1]
        }
        return corners
    }
}
