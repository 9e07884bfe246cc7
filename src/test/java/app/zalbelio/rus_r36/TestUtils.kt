package app.zalbelio.rus_r36

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

/** Runs the block off the main thread, as Room requires, and returns its result. */
fun <T> inBackground(block: () -> T): T {
    var result: Result<T>? = null
    thread { result = runCatching(block) }.join()
    return result!!.getOrThrow()
}

/** Runs the main looper until the condition holds, or fails after ten seconds. */
fun idleUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(10)
    }
}
