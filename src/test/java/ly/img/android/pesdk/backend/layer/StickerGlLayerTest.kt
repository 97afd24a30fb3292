/*
 * Drives StickerGlLayer under Robolectric from one shared setup: an image-to-screen scale of 0.5,
 * the whole 800 × 600 image visible, and screenToImage to feed touches in screen pixels. Each
 * layer test calls place to build settings and a layer for one drawable, attach it, set up GL and
 * settle. It then checks the placement fractions, the texture loaded off the main thread, the
 * drawn quad or UI, or the settings after touches. Private fields are read by reflection. The last
 * two tests check TransformedVector and SnappingHelper on their own.
 */
package ly.img.android.pesdk.backend.layer

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.MotionEvent.*
import java.nio.FloatBuffer
import java.util.concurrent.CountDownLatch
import ly.img.android.opengl.canvas.GlLayerRect
import ly.img.android.opengl.textures.GlCanvasTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.config.ImageSource
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.layer.SnappingHelper
import ly.img.android.pesdk.backend.model.state.manager.EventListenerInterface
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent
import ly.img.android.pesdk.utils.TransformedVector
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** An 800 × 600 image shown at half size on a 400 × 300 screen, as the example joins the layer. */
@RunWith(RobolectricTestRunner::class)
class StickerGlLayerTest {
    private val stateHandler = StateHandler()
    private val showState = stateHandler.getStateModel(EditorShowState::class.java)
    private val screenToImage = Transformation.obtain().apply { setScale(2f, 2f) }
    private lateinit var settings: ImageStickerLayerSettings
    private lateinit var layer: StickerGlLayer

    /**
     * Read afresh on each access, since a rebind replaces the texture object.
     */
    private val texture get() = field(layer, "glTexture") as GlCanvasTexture
    private val texturePixels get() = field(texture, "bitmap") as Bitmap

    init {
        showState.setTransformation(Transformation.obtain().apply { setScale(0.5f, 0.5f) })
        showState.visibleImageRegion.set(0f, 0f, 800f, 600f)
    }

    private fun place(drawable: Drawable = picture(400, 200)) {
        settings = ImageStickerLayerSettings(ImageStickerAsset(ImageSource(drawable)))
        layer = StickerGlLayer(stateHandler, settings)
        layer.onAttachedToUI(stateHandler)
        layer.setImageRect(Rect(0, 0, 800, 600))
        layer.glSetup()
        settle()
    }

    @Test
    fun placesANewStickerInTheVisibleRegionFlippedWithTheImage() {
        stateHandler.getStateModel(TransformSettings::class.java).isHorizontalFlipped = true
        showState.visibleImageRegion.set(200f, 0f, 800f, 400f)
        place()
        // The visible region's centre (500, 200) gives 500 / 800 = 0.625 and 200 / 600 = 1/3.
        assertArrayEquals(floatArrayOf(0.625f, 1 / 3f, 0.5f, 180f), placement(), 1e-4f)
        assertTrue(settings.isHorizontalFlipped)
    }

    @Test
    fun loadsTheCacheAtTheSpritesSizeWithinItsBounds() {
        // The sprite is 450 × 225 image pixels: more than the picture's own, not more than a vector's
        val vector = ShapeDrawable().apply { intrinsicWidth = 400; intrinsicHeight = 200 }
        for ((drawable, size) in listOf(picture(400, 200) to (400 to 200), vector to (450 to 225))) {
            place(drawable)
            assertEquals(2.0, settings.serializeAspect, 0.0)
            // Aspect 2 over 128² = 16384 pixels gives √32768 ≈ 181 by 90.
            assertEquals(181 to 90, texture.textureWidth to texture.textureHeight) // the first load: 128² pixels
            settings.dispatchEvent("ImageStickerLayerSettings.STATE_REVERTED")
            settle()
            assertEquals(size, texture.textureWidth to texture.textureHeight)
        }
        // The vector is loaded last and is filled with ShapeDrawable's default black paint.
        assertEquals(Color.BLACK, texturePixels.getPixel(200, 100))
    }

    @Test
    fun drawsTheQuadAndLoadsAFinerCache() {
        place()
        layer.onDrawLayer(Requested(Transformation.obtain().apply { setScale(0.5f, 0.5f) }, MultiRect.obtain(0, 0, 400, 300), false))
        val corners = FloatArray(8).also { (field(field(layer, "glLayerRect") as GlLayerRect, "position") as FloatBuffer).get(it) }
        // The 450 × 225 sprite is 225 × 112.5 screen pixels on the 400 × 300 screen, so its
        // corners sit at ±112.5 / 200 = ±0.5625 and ±56.25 / 150 = ±0.375 in clip space, with y
        // pointing up.
        assertArrayEquals(floatArrayOf(-0.5625f, 0.375f, 0.5625f, 0.375f, -0.5625f, -0.375f, 0.5625f, -0.375f), corners, 1e-5f)
        settle()
        // The finer cache stops at the picture's own 400 pixels.
        assertEquals(400, texture.textureWidth)
    }

    @Test
    fun drawsTheEditUIOnlyInEditMode() {
        place()
        val screen = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        layer.onDrawUI(Canvas(screen))
        // Outside edit mode nothing is drawn, so the screen still equals a fresh transparent
        // bitmap.
        assertTrue(screen.sameAs(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)))
        settings.isInEditMode = true
        layer.onDrawUI(Canvas(screen))
        // The sprite's top left corner is at (200 − 112.5, 150 − 56.25) = (87.5, 93.75).
        assertEquals(Color.WHITE, screen.getPixel(88, 94)) // the top left handle
        assertEquals(0xFFFF00, screen.getPixel(200, 20) and 0xFFFFFF) // the vertical centre guide
        assertEquals(0, screen.getPixel(20, 20))
    }

    @Test
    fun twoFingersMovePinchAndTurn() {
        place()
        settings.isInEditMode = true
        // ACTION_POINTER_DOWN or 0x100 puts the second finger at pointer index 1. The fingers'
        // midpoint goes from (200, 150) to (201, 200), their distance from 100 to 200, and their
        // direction from 0° to atan2(173.2, 100) = 60°.
        for (event in listOf(touch(ACTION_DOWN, 150f, 150f), touch(ACTION_POINTER_DOWN or 0x100, 150f, 150f, 250f, 150f),
                touch(ACTION_MOVE, 151f, 113.4f, 251f, 286.6f), touch(ACTION_UP, 151f, 113.4f, 251f, 286.6f))) {
            layer.onMotionEvent(TransformedMotionEvent(event, screenToImage))
        }
        // Moved by (1, 50) screen pixels and snapped to the centre line, twice as large, turned by 60°
        assertArrayEquals(floatArrayOf(0.5f, 2 / 3f, 1.5f, 60f), placement(), 1e-3f)
    }

    @Test
    fun anEdgeHandleTurnsAndScalesAboutTheCentre() {
        place()
        settings.isInEditMode = true
        // (312, 206) lies just inside the sprite's bottom right corner at (312.5, 206.25).
        layer.onMotionEvent(TransformedMotionEvent(touch(ACTION_DOWN, 312f, 206f), screenToImage))
        // Seen from the centre (200, 150), the finger goes from (112, 56) to (−112, 224). That is
        // about 125 to 250 pixels away, doubling 0.75 to 1.5, and from 26.6° to 116.6°, a 90°
        // turn.
        layer.onMotionEvent(TransformedMotionEvent(touch(ACTION_MOVE, 88f, 374f), screenToImage))
        assertArrayEquals(floatArrayOf(0.5f, 0.5f, 1.5f, 90f), placement(), 1e-2f)
    }

    @Test
    fun aTapHitsTheStickerWithItsMargin() {
        place()
        // The sprite reaches 112.5 screen pixels right of its centre, the margin 5 more
        assertTrue(layer.doRespondOnClick(TransformedMotionEvent(touch(ACTION_DOWN, 315f, 150f), screenToImage)))
        assertFalse(layer.doRespondOnClick(TransformedMotionEvent(touch(ACTION_DOWN, 320f, 150f), screenToImage)))
    }

    @Test
    fun followsItsSettingsUntilDetached() {
        place()
        var renders = 0
        showState.addCallback(object : EventListenerInterface {
            override fun onStateChangeEvent(type: String) {
                if (type == "EditorShowState.RENDER") renders++
            }
        })
        settings.colorMatrix = ColorMatrix()
        // Changing the colour matrix requests exactly one render.
        assertEquals(1, renders)
        settings.stickerConfig = ImageStickerAsset(ImageSource(picture(300, 300)))
        settle()
        // A new 300 × 300 sticker resets the aspect to 1 and reloads a square texture.
        assertEquals(1.0, settings.serializeAspect, 0.0)
        assertEquals(texture.textureWidth, texture.textureHeight)
        layer.onDetachedFromUI(stateHandler)
        renders = 0
        settings.stickerConfig = ImageStickerAsset(ImageSource(picture(400, 200)))
        settings.isInEditMode = true
        settle()
        // After detaching, the layer no longer reacts: the aspect stays 1 for the 400 × 200
        // picture and no render is requested.
        assertEquals(1.0, settings.serializeAspect, 0.0)
        assertEquals(0, renders)
    }

    @Test
    fun reloadsTheTextureAfterARebind() {
        place()
        val before = texture
        // Setting GL up again and calling onRebound must load a new texture at the full 400 width,
        // still showing the red picture.
        layer.glSetup()
        layer.onRebound()
        settle()
        assertNotSame(before, texture)
        assertEquals(400, texture.textureWidth)
        assertEquals(Color.RED, texturePixels.getPixel(200, 100))
    }

    // The rules the jobs rest on

    @Test
    fun transformedVectorKeepsSourceAndDestinationEqual() {
        val world = Transformation.obtain().apply { setScale(2f, 2f); postRotate(30f); postTranslate(10f, 20f) }
        val vector = TransformedVector().apply { updateTransformation(world, 800, 600) }
        // (0.25, 0.5) of 800 × 600 is (200, 300); 0.1 of the 600 short side is radius 60, which
        // the scale of 2 makes 120; 15° plus the world's 30° is 45°.
        vector.setRelativeSource(0.25f, 0.5f, 0.1f, 15f)
        val expected = floatArrayOf(200f, 300f).also { world.mapPoints(it) }
        assertArrayEquals(expected, floatArrayOf(vector.destinationPositionX, vector.destinationPositionY), 1e-3f)
        assertEquals(120f, vector.destinationRadius, 1e-3f)
        assertEquals(45f, vector.destinationRotation, 1e-3f)
        val back = TransformedVector().apply { updateTransformation(world, 800, 600) }
        // Mapping those screen values back must return the same fractions, which checks
        // inverseWorld against world.
        back.setDestination(expected[0], expected[1], 120f, 45f)
        assertArrayEquals(floatArrayOf(0.25f, 0.5f, 0.1f, 15f),
                floatArrayOf(back.relativeSourcePositionX, back.relativeSourcePositionY, back.relativeSourceRadiusShortSide, back.sourceRotation), 1e-4f)
    }

    @Test
    fun snapsCatchesStaysCaughtAndLetsGo() {
        val snapping = SnappingHelper(10f, 0.05f, StickerGlLayer.SORTED_ROTATION_SNAP_POINTS)
        val area = RectF(0f, 0f, 400f, 300f)
        val sprite = RectF(0f, 0f, 100f, 50f)
        // An input of 5 comes out at the area's centre 200, with −5 reported as the applied
        // offset.
        assertEquals(200f, snapping.mapXFromSnapSystem(5f, area, sprite))
        assertEquals(-5f, snapping.appliedOffsetX)
        assertEquals(200f, snapping.mapXFromSnapSystem(8f, area, sprite))
        assertEquals(0f, snapping.appliedOffsetX)
        // 15 comes out as 200 + 15.
        assertEquals(215f, snapping.mapXFromSnapSystem(15f, area, sprite))
        // −138 would put the centre at 62 and the left edge at 12; it comes out at 65, whose left
        // edge 65 − 50 = 15 is 0.05 × 300.
        assertEquals(65f, snapping.mapXFromSnapSystem(-138f, area, sprite)) // an edge on the padded line
        // 92° becomes 90° only with the flag set and 100 as the second argument; with false or
        // with 1000 it stays 92°.
        assertEquals(90f, snapping.mapRotationFromSnapSystem(92f, 100f, true))
        assertEquals(92f, snapping.mapRotationFromSnapSystem(92f, 100f, false))
        assertEquals(92f, snapping.mapRotationFromSnapSystem(92f, 1000f, true))
    }

    private fun placement() = floatArrayOf(settings.stickerX, settings.stickerY, settings.stickerSize, settings.stickerRotation)

    private fun picture(width: Int, height: Int) =
        BitmapDrawable(Resources.getSystem(), Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) })

    /** Runs the main looper and waits for the loader thread, until neither has work left. */
    private fun settle() = repeat(3) {
        shadowOf(Looper.getMainLooper()).idle()
        val loaderDone = CountDownLatch(1)
        object : ThreadUtils.ReplaceThreadRunnable("settle") {
            override fun run() = loaderDone.countDown()
        }.invoke()
        loaderDone.await()
    }

    private fun touch(action: Int, vararg xy: Float): MotionEvent {
        // Pairs in xy become pointers with ids 0, 1, …; an odd trailing value is dropped by the
        // integer division.
        val properties = Array(xy.size / 2) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(xy.size / 2) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1] } }
        return MotionEvent.obtain(0, 0, action, properties.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
    }

    /**
     * Reads a private field by reflection; the !! makes a null value throw at once.
     */
    private fun field(owner: Any, name: String): Any = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)!!
}
