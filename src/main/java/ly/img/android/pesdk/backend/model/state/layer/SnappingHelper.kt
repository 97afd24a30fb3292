package ly.img.android.pesdk.backend.model.state.layer

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import ly.img.android.pesdk.utils.TransformedVector

/**
 * Magnetic snapping of a sprite to the visible area's centre and padded edges, and of its
 * rotation to [rotationSnapPoints]; all in screen pixels.
 */
class SnappingHelper(snapRangeInDp: Float, private val padding: Float, private val rotationSnapPoints: FloatArray) {
    private val snapRange = snapRangeInDp * Resources.getSystem().displayMetrics.density

    private var isSnappedX = false
    private var isSnappedY = false

    /** The distance by which the last mapped x jumped onto a snap position; 0 when it did not. */
    var appliedOffsetX = 0f
        private set
    var appliedOffsetY = 0f
        private set

    private val guidePaint = Paint().apply {
        color = Color.YELLOW
        style = Paint.Style.STROKE
        strokeWidth = 1f
    }

    fun mapXToSnapSystem(x: Float, area: RectF, sprite: RectF) = x - area.centerX()

    fun mapYToSnapSystem(y: Float, area: RectF, sprite: RectF) = y - area.centerY()

    fun mapRotationToSnapSystem(rotation: Float, distance: Float) = normalize(rotation)

    fun mapXFromSnapSystem(x: Float, area: RectF, sprite: RectF): Float {
        val screenX = x + area.centerX()
        val snapped = nearestInRange(screenX, snapPositions(area.left, area.centerX(), area.right, inset(area), sprite.width()))
        appliedOffsetX = if (snapped != null && !isSnappedX) snapped - screenX else 0f
        isSnappedX = snapped != null
        return snapped ?: screenX
    }

    fun mapYFromSnapSystem(y: Float, area: RectF, sprite: RectF): Float {
        val screenY = y + area.centerY()
        val snapped = nearestInRange(screenY, snapPositions(area.top, area.centerY(), area.bottom, inset(area), sprite.height()))
        appliedOffsetY = if (snapped != null && !isSnappedY) snapped - screenY else 0f
        isSnappedY = snapped != null
        return snapped ?: screenY
    }

    /** While rotating, a rotation within the snap range (seen at [distance] from the centre) of a snap point becomes that point. */
    fun mapRotationFromSnapSystem(rotation: Float, distance: Float, isRotating: Boolean): Float {
        val normalized = normalize(rotation)
        if (!isRotating) return normalized
        val range = Math.toDegrees((snapRange / distance).toDouble()).toFloat()
        return rotationSnapPoints.firstOrNull { Math.abs(it - normalized) <= range } ?: normalized
    }

    /** Forgets caught snaps, at a gesture's start and end. */
    fun reset() {
        isSnappedX = false
        isSnappedY = false
        appliedOffsetX = 0f
        appliedOffsetY = 0f
    }

    /** A line across the area for each snap line the sprite touches, and one along the sprite on a snapped rotation. */
    fun drawSnappingGuides(canvas: Canvas, vector: TransformedVector, spriteRect: RectF, rotatedSpriteRect: RectF, visibleArea: RectF) {
        val inset = inset(visibleArea)
        val verticals = floatArrayOf(visibleArea.centerX(), visibleArea.left + inset, visibleArea.right - inset)
        val spriteXs = floatArrayOf(rotatedSpriteRect.centerX(), rotatedSpriteRect.left, rotatedSpriteRect.right)
        val horizontals = floatArrayOf(visibleArea.centerY(), visibleArea.top + inset, visibleArea.bottom - inset)
        val spriteYs = floatArrayOf(rotatedSpriteRect.centerY(), rotatedSpriteRect.top, rotatedSpriteRect.bottom)
        for (i in 0..2) {
            if (Math.abs(verticals[i] - spriteXs[i]) <= 1f) {
                canvas.drawLine(verticals[i], visibleArea.top, verticals[i], visibleArea.bottom, guidePaint)
            }
            if (Math.abs(horizontals[i] - spriteYs[i]) <= 1f) {
                canvas.drawLine(visibleArea.left, horizontals[i], visibleArea.right, horizontals[i], guidePaint)
            }
        }
        val rotation = normalize(vector.destinationRotation)
        if (rotationSnapPoints.any { Math.abs(it - rotation) < ROTATION_TOLERANCE }) {
            val angle = Math.toRadians(rotation.toDouble())
            val dx = (Math.cos(angle) * spriteRect.width() / 2).toFloat()
            val dy = (Math.sin(angle) * spriteRect.width() / 2).toFloat()
            val x = vector.destinationPositionX
            val y = vector.destinationPositionY
            canvas.drawLine(x - dx, y - dy, x + dx, y + dy, guidePaint)
        }
    }

    private fun inset(area: RectF) = padding * Math.min(area.width(), area.height())

    /** Where the sprite's centre snaps: the area's centre, or an edge on the inset line of that side. */
    private fun snapPositions(start: Float, center: Float, end: Float, inset: Float, spriteSize: Float) =
        floatArrayOf(center, start + inset + spriteSize / 2, end - inset - spriteSize / 2)

    private fun nearestInRange(value: Float, positions: FloatArray): Float? =
        positions.filter { Math.abs(it - value) <= snapRange }.minByOrNull { Math.abs(it - value) }

    private fun normalize(rotation: Float) = ((rotation % 360f) + 360f) % 360f

    private companion object {
        /** Degrees within which a rotation counts as on a snap point. */
        const val ROTATION_TOLERANCE = 0.01f
    }
}
