/*
 * A corner handle drawn as a white filled circle at x, y on the screen, and hit-tested over a
 * wider circle.
 */
package ly.img.android.pesdk.ui.layer

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

class EdgeUIElement {
    var x = 0f
    var y = 0f

    /**
     * Taken from the system density; at density 2 it is 16 px, and touches count within 32 px.
     */
    private val radius = RADIUS_IN_DP * Resources.getSystem().displayMetrics.density

    private val paint = Paint().apply {
        isAntiAlias = true
        color = Color.WHITE
    }

    fun draw(canvas: Canvas) = canvas.drawCircle(x, y, radius, paint)

    /** True within twice the handle's radius, so it is easy to grab. */
    fun isInTouchReach(pointX: Float, pointY: Float) = Math.hypot((pointX - x).toDouble(), (pointY - y).toDouble()) <= 2 * radius

    private companion object {
        const val RADIUS_IN_DP = 8f
    }
}
