/*
 * Holds a point, radius and rotation in image coordinates and reads or writes them in screen
 * coordinates through a world transformation and its inverse. Only the source values are stored:
 * destination getters map them forward on each call and destination setters map their input back,
 * so the two sides agree. updateTransformation must run before any relative or destination access,
 * since those read the world, its inverse, the image size and the world rotation it fills in.
 */
package ly.img.android.pesdk.utils

import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.RecyclerPool
import ly.img.android.pesdk.backend.model.chunk.Transformation

/** A position, radius and rotation in source (image) and, through the world, destination (screen) coordinates. */
class TransformedVector : Recyclable {
    override var alsoRecycled: Recyclable? = null

    private val world = Transformation()
    private val inverseWorld = Transformation()
    /**
     * Angle of the world's x axis in degrees, added to the source rotation for the destination
     * rotation: a world turned by 30° makes a source rotation of 15° read as 45°.
     */
    private var worldRotation = 0f
    private var imageWidth = 0
    private var imageHeight = 0

    var sourcePositionX = 0f
        private set
    var sourcePositionY = 0f
        private set
    var sourceRadius = 0f
        private set
    var sourceRotation = 0f
        private set

    /**
     * Fractions of the image size, e.g. 200 of 800 is 0.25; the radius is taken against the
     * shorter side, matching setRelativeSource.
     */
    val relativeSourcePositionX: Float
        get() = sourcePositionX / imageWidth
    val relativeSourcePositionY: Float
        get() = sourcePositionY / imageHeight
    val relativeSourceRadiusShortSide: Float
        get() = sourceRadius / Math.min(imageWidth, imageHeight)

    val destinationPositionX: Float
        get() = destinationPosition()[0]
    val destinationPositionY: Float
        get() = destinationPosition()[1]

    var destinationRadius: Float
        get() = world.mapRadius(sourceRadius)
        set(value) {
            sourceRadius = inverseWorld.mapRadius(value)
        }

    var destinationRotation: Float
        get() = sourceRotation + worldRotation
        set(value) {
            sourceRotation = value - worldRotation
        }

    fun updateTransformation(world: Transformation?, imageWidth: Int, imageHeight: Int) {
        if (world == null) this.world.reset() else this.world.set(world)
        // The world must be set before this, since the inverse is taken from it once here and then
        // used by every destination setter.
        this.world.invert(inverseWorld)
        this.imageWidth = imageWidth
        this.imageHeight = imageHeight
        // For a world scaled by 2 and turned 30°, the unit x vector becomes about (1.73, 1), whose
        // atan2 is 30°.
        val xAxis = floatArrayOf(1f, 0f).also { this.world.mapVectors(it) }
        worldRotation = Math.toDegrees(Math.atan2(xAxis[1].toDouble(), xAxis[0].toDouble())).toFloat()
    }

    fun setRelativeSource(x: Float, y: Float, size: Float, rotation: Float) {
        sourcePositionX = x * imageWidth
        sourcePositionY = y * imageHeight
        sourceRadius = size * Math.min(imageWidth, imageHeight)
        sourceRotation = rotation
    }

    /**
     * The defaults read the current destination radius and rotation, so passing only x and y moves
     * the point and keeps both.
     */
    fun setDestination(x: Float, y: Float, radius: Float = destinationRadius, rotation: Float = destinationRotation) {
        setDestinationPosition(x, y)
        destinationRadius = radius
        destinationRotation = rotation
    }

    fun setDestinationPosition(x: Float, y: Float) {
        val position = floatArrayOf(x, y).also { inverseWorld.mapPoints(it) }
        sourcePositionX = position[0]
        sourcePositionY = position[1]
    }

    fun setDestinationPositionOffset(dx: Float, dy: Float) {
        // The offset is added in screen space and the sum mapped back, so dx and dy are screen
        // pixels, not image pixels.
        val position = destinationPosition()
        setDestinationPosition(position[0] + dx, position[1] + dy)
    }

    private fun destinationPosition() = floatArrayOf(sourcePositionX, sourcePositionY).also { world.mapPoints(it) }

    override fun recycle() = POOL.recycle(this)

    companion object {
        private val POOL = RecyclerPool { TransformedVector() }

        @JvmStatic
        fun obtain(): TransformedVector = POOL.obtain()
    }
}
