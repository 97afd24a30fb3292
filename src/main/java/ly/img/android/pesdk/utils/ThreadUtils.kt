/*
 * Posts runnables to the main looper, or to one daemon background thread, where a waiting task of
 * the same id is replaced.
 */
package ly.img.android.pesdk.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

object ThreadUtils {
    private val backgroundThread = Executors.newSingleThreadExecutor { Thread(it, "ReplaceThread").apply { isDaemon = true } }

    private val waiting = HashMap<String, Runnable>()

    @JvmStatic
    fun postToMainThread(runnable: Runnable) {
        Handler(Looper.getMainLooper()).post(runnable)
    }

    abstract class MainThreadRunnable : Runnable {
        fun invoke() = postToMainThread(this)
    }

    /** Runs on the shared background thread; a new invoke replaces one of the same id that still waits. */
    abstract class ReplaceThreadRunnable(private val id: String) : Runnable {
        fun invoke() {
            synchronized(waiting) {
                // Only the first invoke of an id queues a task; later ones swap the stored
                // runnable. So invoking A and then B before the task starts runs B once.
                if (waiting.put(id, this) == null) {
                    backgroundThread.execute { synchronized(waiting) { waiting.remove(id) }?.run() }
                }
            }
        }
    }
}
