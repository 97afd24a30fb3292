/*
 * Walks through one caller's use of StickerGlLayer under Robolectric. It builds the state and a
 * 400 × 200 sticker with a blue circle, attaches a layer and waits for its placement and texture.
 * It then drags the sticker once in edit mode, requests a full-size draw and waits for the finer
 * texture, and writes the edit UI to a PNG. Each stage prints the sticker's placement or texture
 * size. Touches are given in screen pixels and mapped to image pixels through the inverse of
 * imageToScreen.
 */
package ly.img.android.pesdk.example

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.MotionEvent
import java.io.File
import ly.img.android.opengl.textures.GlCanvasTexture
import ly.img.android.pesdk.backend.layer.StickerGlLayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.config.ImageSource
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.TransformedMotionEvent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The caller's part: an 800 × 600 image shown at half size on a 400 × 300 screen, one sticker on it, dragged once. */
@RunWith(RobolectricTestRunner::class)
class StickerLayerExample {
    @Test
    fun run() {
        val stateHandler = StateHandler()
        val showState = stateHandler.getStateModel(EditorShowState::class.java)
        val imageToScreen = Transformation.obtain().apply { setScale(0.5f, 0.5f) }
        showState.setTransformation(imageToScreen)
        showState.visibleImageRegion.set(0f, 0f, 800f, 600f)

        val picture = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)
        Canvas(picture).drawCircle(200f, 100f, 80f, Paint().apply { color = Color.BLUE })
        val settings = ImageStickerLayerSettings(ImageStickerAsset(ImageSource(BitmapDrawable(Resources.getSystem(), picture))))
        // A lambda, so each call reads the placement as it stands at that moment.
        val placement = { with(settings) { "x=$stickerX y=$stickerY size=$stickerSize rotation=$stickerRotation" } }

        val layer = StickerGlLayer(stateHandler, settings)
        layer.onAttachedToUI(stateHandler)
        layer.setImageRect(Rect(0, 0, 800, 600))
        layer.glSetup()
        val texture = StickerGlLayer::class.java.getDeclaredField("glTexture").apply { isAccessible = true }.get(layer) as GlCanvasTexture
        // The texture loads on a background thread and hands its result to the main looper
        val runMainLooperUntil = { done: () -> Boolean -> while (!done()) shadowOf(Looper.getMainLooper()).idle() }
        runMainLooperUntil { settings.hasInitialPosition() && texture.textureWidth > 1 }
        println("placed:  ${placement()}")

        // Edit mode comes first, as the tests that drag or draw the UI also set it before doing
        // so.
        settings.isInEditMode = true
        // Inverting the 0.5 scale gives a scale of 2, so screen (200, 150) is image (400, 300),
        // the image's centre.
        val screenToImage = imageToScreen.obtainInverted()
        // The drag moves by (60, 20) screen pixels, which is (120, 40) in image pixels.
        for ((action, x, y) in listOf(Triple(MotionEvent.ACTION_DOWN, 200f, 150f), Triple(MotionEvent.ACTION_MOVE, 260f, 170f), Triple(MotionEvent.ACTION_UP, 260f, 170f))) {
            layer.onMotionEvent(TransformedMotionEvent(MotionEvent.obtain(0, 0, action, x, y, 0), screenToImage))
        }
        println("dragged: ${placement()}")

        // An identity transformation over the whole 800 × 600 region requests the image at full
        // size, which starts a finer texture load; the next loop waits for the width to pass 200.
        layer.onDrawLayer(Requested(Transformation.obtain(), MultiRect.obtain(0, 0, 800, 600), false))
        runMainLooperUntil { texture.textureWidth > 200 }
        println("texture: ${texture.textureWidth} x ${texture.textureHeight}")

        // The dark grey background lets the UI's white handles stand out in the file.
        val screen = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.DKGRAY) }
        layer.onDrawUI(Canvas(screen))
        File("target/sticker-example.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("UI written to target/sticker-example.png")
    }
}
