package ly.img.android.pesdk.backend.model.state.layer

import android.graphics.ColorMatrix
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.state.manager.StateObservable

/** One sticker's state; STATE_REVERTED and PLACEMENT_INVALID are dispatched by whoever reverts it or moves the image. */
class ImageStickerLayerSettings(stickerConfig: ImageStickerAsset) : StateObservable() {
    /**
     * Each assignment dispatches an event, even when the value is unchanged.
     */
    var stickerConfig = stickerConfig
        set(value) {
            field = value
            dispatchEvent("ImageStickerLayerSettings.CONFIG")
        }

    var isInEditMode = false
        set(value) {
            field = value
            dispatchEvent("ImageStickerLayerSettings.EDIT_MODE")
        }

    var colorMatrix: ColorMatrix? = null
        set(value) {
            field = value
            dispatchEvent("ImageStickerLayerSettings.COLOR_FILTER")
        }

    /** The source's width / height. */
    var serializeAspect = 1.0

    /** Relative to the image width. */
    var stickerX = 0f
        private set

    /** Relative to the image height. */
    var stickerY = 0f
        private set

    /** The radius relative to the image's shorter side. */
    var stickerSize = 0f
        private set

    var stickerRotation = 0f
        private set

    var isHorizontalFlipped = false
        private set

    /**
     * Set by the first setPosition and never cleared.
     */
    private var hasPosition = false

    fun hasInitialPosition() = hasPosition

    /**
     * All four values change together, and only one POSITION event is sent.
     */
    fun setPosition(x: Float, y: Float, rotation: Float, size: Float) {
        stickerX = x
        stickerY = y
        stickerRotation = rotation
        stickerSize = size
        hasPosition = true
        dispatchEvent("ImageStickerLayerSettings.POSITION")
    }

    /**
     * Toggles the mirror flag, turns the sticker half a turn and sends one POSITION event.
     */
    fun flipVertical() {
        isHorizontalFlipped = !isHorizontalFlipped
        // For a rotation in 0..360 the result stays in range, so 270 becomes 90. Negative
        // rotations can stay negative.
        stickerRotation = (stickerRotation + 180f) % 360f
        dispatchEvent("ImageStickerLayerSettings.POSITION")
    }
}
