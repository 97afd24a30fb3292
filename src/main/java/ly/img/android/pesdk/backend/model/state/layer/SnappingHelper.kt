package ly.img.android.pesdk.backend.model.state.layer

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import ly.img.android.pesdk.utils.TransformedVector

/** Snaps a sprite to the visible area's centre and padded edges, and its rotation to the snap points; in screen pixels. */
class SnappingHelper(snapRangeInDp: Float, private val padding: Float, private val rotationSnapPoints: FloatArray) {
    /**
     * Converted from dp to screen pixels with the system density.
     */
    private val snapRange = snapRangeInDp * Resources.getSystem().displayMetrics.density

    /** Per axis, x then y: whether the last position was caught, and by how far it jumped when first caught. */
    private val isSnapped = BooleanArray(2)
    /**
     * Both arrays are indexed by axis: 0 for x, 1 for y.
     */
    private val appliedOffset = FloatArray(2)

    val appliedOffsetX: Float
        get() = appliedOffset[0]
    val appliedOffsetY: Float
        get() = appliedOffset[1]

    private val guidePaint = Paint().apply {
        color = Color.YELLOW
        style = Paint.Style.STROKE
        strokeWidth = 1f
    }

    /**
     * Snap-system values are offsets from the area's centre.
     */
    fun mapXToSnapSystem(x: Float, area: RectF, sprite: RectF) = x - area.centerX()

    fun mapYToSnapSystem(y: Float, area: RectF, sprite: RectF) = y - area.centerY()

    fun mapRotationToSnapSystem(rotation: Float, distance: Float) = normalize(rotation)

    fun mapXFromSnapSystem(x: Float, area: RectF, sprite: RectF) =
        snap(0, x + area.centerX(), snapLines(area.left, area.centerX(), area.right, area), sprite.width())

    fun mapYFromSnapSystem(y: Float, area: RectF, sprite: RectF) =
        snap(1, y + area.centerY(), snapLines(area.top, area.centerY(), area.bottom, area), sprite.height())

    /** While rotating, a rotation within the snap range (seen at [distance] from the centre) of a snap point becomes that point. */
    fun mapRotationFromSnapSystem(rotation: Float, distance: Float, isRotating: Boolean): Float {
        val normalized = normalize(rotation)
        if (!isRotating) return normalized
        // The snap range as an angle, the arc of snapRange pixels at that distance. 10 px at 100
        // px is 0.1 rad, about 5.7°. At distance 0 every point is in range.
        val range = Math.toDegrees((snapRange / distance).toDouble()).toFloat()
        // The first point in array order within range wins. The differences are not wrapped, so
        // 359 is not near 0.
        return rotationSnapPoints.firstOrNull { Math.abs(it - normalized) <= range } ?: normalized
    }

    fun reset() {
        // Call between gestures so the next catch reports its jump again.
        isSnapped.fill(false)
        appliedOffset.fill(0f)
    }

    fun drawSnappingGuides(canvas: Canvas, vector: TransformedVector, spriteRect: RectF, rotatedSpriteRect: RectF, visibleArea: RectF) {
        val verticals = snapLines(visibleArea.left, visibleArea.centerX(), visibleArea.right, visibleArea)
        val spriteXs = floatArrayOf(rotatedSpriteRect.centerX(), rotatedSpriteRect.left, rotatedSpriteRect.right)
        val horizontals = snapLines(visibleArea.top, visibleArea.centerY(), visibleArea.bottom, visibleArea)
        val spriteYs = floatArrayOf(rotatedSpriteRect.centerY(), rotatedSpriteRect.top, rotatedSpriteRect.bottom)
        for (i in 0..2) {
            // A guide is drawn where the rotated sprite's centre or matching edge is within 1 px
            // of a line.
            if (Math.abs(verticals[i] - spriteXs[i]) <= 1f) {
                canvas.drawLine(verticals[i], visibleArea.top, verticals[i], visibleArea.bottom, guidePaint)
            }
            if (Math.abs(horizontals[i] - spriteYs[i]) <= 1f) {
                canvas.drawLine(visibleArea.left, horizontals[i], visibleArea.right, horizontals[i], guidePaint)
            }
        }
        val rotation = normalize(vector.destinationRotation)
        // The rotation guide shows only when the rotation sits on a snap point, as snapping sets
        // it.
        if (rotationSnapPoints.any { Math.abs(it - rotation) < 0.01f }) {
            val angle = Math.toRadians(rotation.toDouble())
            val dx = (Math.cos(angle) * spriteRect.width() / 2).toFloat()
            val dy = (Math.sin(angle) * spriteRect.width() / 2).toFloat()
            val x = vector.destinationPositionX
            val y = vector.destinationPositionY
            canvas.drawLine(x - dx, y - dy, x + dx, y + dy, guidePaint)
        }
    }

    /** The centre line and the lines inset from the start and end edges. */
    private fun snapLines(start: Float, center: Float, end: Float, area: RectF): FloatArray {
        // The inset is a fraction of the area's shorter side. With padding 0.05 and a 1000×800
        // area, it is 40 px.
        val inset = padding * Math.min(area.width(), area.height())
        return floatArrayOf(center, start + inset, end - inset)
    }

    /** The sprite's centre snaps onto the centre line, and its edge onto the inset line of that side. */
    private fun snap(axis: Int, value: Float, lines: FloatArray, spriteSize: Float): Float {
        // Candidates are the centre on the centre line, the start edge on the start inset and the
        // end edge on the end inset. For an area of 0..1000 with a 40 px inset and a 100 px
        // sprite, they are 500, 90 and 910. The nearest one in range wins.
        val snapped = floatArrayOf(lines[0], lines[1] + spriteSize / 2, lines[2] - spriteSize / 2)
            .filter { Math.abs(it - value) <= snapRange }.minByOrNull { Math.abs(it - value) }
        // The jump is reported only on the move that first catches; while the value stays caught,
        // it is 0.
        appliedOffset[axis] = if (snapped != null && !isSnapped[axis]) snapped - value else 0f
        isSnapped[axis] = snapped != null
        return snapped ?: value
    }

    /**
     * Maps any angle into 0 until 360: -90 becomes 270, and 720 becomes 0.
     */
    private fun normalize(rotation: Float) = ((rotation % 360f) + 360f) % 360f
}
