package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.manager.StateObservable

/** The editor's view of the image. */
class EditorShowState : StateObservable() {
    /** Maps image coordinates to the screen. */
    val imageToScreenUITransformation = Transformation()

    /** The visible (cropped) part of the image, in image coordinates. */
    val visibleImageRegion = MultiRect()

    fun setTransformation(transformation: Transformation) {
        imageToScreenUITransformation.set(transformation)
        dispatchEvent("EditorShowState.TRANSFORMATION")
    }

    /** Sets [rect] to the visible image region mapped by [transformation] and returns it. */
    fun getVisibleImageRegion(transformation: Transformation?, rect: MultiRect): MultiRect {
        rect.set(visibleImageRegion)
        transformation?.mapRect(rect)
        return rect
    }

    /** Asks the editor's GL view for a new frame. */
    fun requestRender() = dispatchEvent("EditorShowState.RENDER")
}
