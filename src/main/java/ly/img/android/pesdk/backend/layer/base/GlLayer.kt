/*
 * Base for an editor layer that draws through the shared EditorShowState. While attached to the UI
 * it listens for that state's transformation event and reacts with onWorldTransformationChanged,
 * which by default asks for a new render.
 */
package ly.img.android.pesdk.backend.layer.base

import android.content.res.Resources
import android.graphics.Canvas
import android.support.annotation.AnyThread
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.EventListenerInterface
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.TransformedMotionEvent

abstract class GlLayer(protected val stateHandler: StateHandler) {
    /**
     * The same instance that every getStateModel call for this class on that handler returns.
     */
    protected val showState: EditorShowState = stateHandler.getStateModel(EditorShowState::class.java)

    protected val imageToScreenUITransformation: Transformation
        get() = showState.imageToScreenUITransformation

    protected val uiDensity: Float = Resources.getSystem().displayMetrics.density

    var isWillDrawUi = false

    private val worldListener = object : EventListenerInterface {
        override fun onStateChangeEvent(type: String) {
            // All other event types are ignored.
            if (type == "EditorShowState.TRANSFORMATION") onWorldTransformationChanged(showState)
        }
    }

    /**
     * Dispatches the render event to showState's listeners on the calling thread.
     */
    @AnyThread
    fun render() = showState.requestRender()

    open fun onRebound() {}

    open fun onDrawUI(canvas: Canvas) {}

    /**
     * Registers once, since addCallback skips a listener that is already present.
     */
    open fun onAttachedToUI(stateHandler: StateHandler) = showState.addCallback(worldListener)

    open fun onDetachedFromUI(stateHandler: StateHandler) = showState.removeCallback(worldListener)

    open fun onWorldTransformationChanged(showState: EditorShowState) = render()

    abstract fun doRespondOnClick(event: TransformedMotionEvent): Boolean

    abstract fun isRelativeToCrop(): Boolean

    abstract fun onDrawLayer(requested: Requested)
}
