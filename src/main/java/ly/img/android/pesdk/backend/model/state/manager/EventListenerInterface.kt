/*
 * Receives each event type string that a StateObservable dispatches.
 */
package ly.img.android.pesdk.backend.model.state.manager

interface EventListenerInterface {
    fun onStateChangeEvent(type: String)
}
