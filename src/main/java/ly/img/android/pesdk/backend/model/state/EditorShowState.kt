/*
 * Holds the image-to-screen matrix and the visible region, and signals transformation changes and
 * render requests to listeners.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.manager.StateObservable

class EditorShowState : StateObservable() {
    /**
     * Changed only in place by setTransformation, so holders of this reference see the new values.
     */
    val imageToScreenUITransformation = Transformation()

    /** The visible (cropped) part of the image, in image coordinates. */
    val visibleImageRegion = MultiRect()

    fun setTransformation(transformation: Transformation) {
        imageToScreenUITransformation.set(transformation)
        dispatchEvent("EditorShowState.TRANSFORMATION")
    }

    /**
     * Fills and returns the caller's rect; a null transformation leaves it in image coordinates.
     */
    fun getVisibleImageRegion(transformation: Transformation?, rect: MultiRect): MultiRect {
        rect.set(visibleImageRegion)
        transformation?.mapRect(rect)
        return rect
    }

    fun requestRender() = dispatchEvent("EditorShowState.RENDER")
}
