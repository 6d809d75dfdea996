package info.uiapp

import android.os.Looper
import java.util.concurrent.FutureTask
import org.robolectric.Shadows.shadowOf

/** Calls the host on a thread of its own, as the Go library does. */
fun <T> goCall(call: () -> T): FutureTask<T> = FutureTask(call).also { Thread(it).start() }

/** Runs the main looper, as Android would, until [done]. */
fun idleUntil(done: () -> Boolean) {
    repeat(2000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(5)
    }
    throw AssertionError("timed out")
}
