/*
 * Keeps one model per class, built on first request through its no-argument constructor.
 */
package ly.img.android.pesdk.backend.model.state.manager

class StateHandler {
    private val models = HashMap<Class<*>, Any>()

    fun <T> getStateModel(type: Class<T>): T = synchronized(models) {
        type.cast(models.getOrPut(type) { type.getDeclaredConstructor().newInstance()!! })
    }
}
