/*
 * Keeps a listener list without duplicates and passes each event string to every listener, in the
 * order they were added.
 */
package ly.img.android.pesdk.backend.model.state.manager

import java.util.concurrent.CopyOnWriteArrayList

abstract class StateObservable {
    /**
     * Copy-on-write, so listeners may register or leave during a dispatch.
     */
    private val callbacks = CopyOnWriteArrayList<EventListenerInterface>()

    fun addCallback(listener: EventListenerInterface) {
        callbacks.addIfAbsent(listener)
    }

    fun removeCallback(listener: EventListenerInterface) {
        callbacks.remove(listener)
    }

    fun dispatchEvent(type: String) {
        callbacks.forEach { it.onStateChangeEvent(type) }
    }
}
