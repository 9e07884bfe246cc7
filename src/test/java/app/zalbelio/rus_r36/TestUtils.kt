/*
 * Helpers for Robolectric tests. storeFeed writes a feed and its entries through Room on a worker
 * thread and blocks until the write is done. startMain builds and sets up MainActivity. idleUntil
 * then advances the main looper until a check holds, such as one built from RecyclerView.texts.
 */
package app.zalbelio.rus_r36

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.zalbelio.rus_r36.data.entities.Entry
import app.zalbelio.rus_r36.data.entities.Feed
import app.zalbelio.rus_r36.ui.main.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.concurrent.thread

/** Runs the block off the main thread, as Room requires, and returns its result. */
fun <T> inBackground(block: () -> T): T {
    var result: Result<T>? = null
    // join makes the write to result visible before it is read, and runCatching carries a
    // worker-thread exception back so getOrThrow rethrows it here.
    thread { result = runCatching(block) }.join()
    return result!!.getOrThrow()
}

/** Runs the main looper until the condition holds, or fails after ten seconds. */
fun idleUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        // This runs after the condition, so a condition that is already true still returns past
        // the deadline; the real sleep gives worker threads time between rounds.
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(10)
    }
}

fun startMain(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

/** Stores a feed and its entries (title = id, newest first) and returns the feed's id. */
fun storeFeed(feed: Feed, vararg entries: Entry): Long = inBackground {
    val id = App.db.feedDao().insert(feed)
    // Each entry's feedId is replaced by the id that Room assigned, so callers can leave it unset.
    App.db.entryDao().insert(entries.map { it.copy(feedId = id) })
    id
}

fun entry(id: String, date: Long = 0L, read: Boolean = false, favorite: Boolean = false) =
        Entry(id = id, title = id, link = "https://example.org/$id", content = "<b>$id</b>", publicationDate = date, read = read, favorite = favorite)

/** The texts of the view with the id in each row that the list shows. */
fun RecyclerView.texts(id: Int) = (0 until childCount).map { getChildAt(it).findViewById<TextView>(id).text.toString() }
