/*
 * Tests feed fetching against a local HTTP server that starts before each test and stops after it.
 * The server serves pages from the pages map by path, and any path without a page answers 500,
 * which is how a feed is made to fail. A test changes the map between refreshes to change what a
 * feed returns. refresh runs FetcherService with its REFRESH action and waits until the service
 * stops itself, so counts read afterwards see the finished run.
 */
package app.zalbelio.rus_r36

import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import androidx.preference.PreferenceManager
import app.zalbelio.rus_r36.data.entities.Feed
import app.zalbelio.rus_r36.service.AutoRefreshJobService
import app.zalbelio.rus_r36.service.FetcherService
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class RefreshTest {

    /**
     * Port 0 lets the system pick a free port, and url reads it back from the bound address.
     */
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
    private val pages = HashMap<String, String>()
    private val context: Context = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))

    /**
     * Builds an RSS 2.0 document with one item per title, using the title as item title,
     * description and link path.
     */
    private fun rss(vararg titles: String) = "<rss version=\"2.0\"><channel><title>R</title>" +
            titles.joinToString("") { "<item><title>$it</title><link>https://example.org/$it</link><description>$it</description></item>" } +
            "</channel></rss>"

    private fun url(path: String) = "http://localhost:${server.address.port}/$path"

    /**
     * Counts the rows of the entries table directly with SQL.
     */
    private fun entryCount() = inBackground { App.db.query("SELECT COUNT(*) FROM entries", null).use { it.moveToFirst(); it.getInt(0) } }

    private fun refresh(fromAutoRefresh: Boolean = false) {
        val intent = Intent(context, FetcherService::class.java).setAction("app.zalbelio.rus_r36.REFRESH").putExtra("FROM_AUTO_REFRESH", fromAutoRefresh)
        val service = Robolectric.buildService(FetcherService::class.java, intent).create().startCommand(0, 1).get()
        idleUntil { shadowOf(service).isStoppedBySelf }
    }

    @Before
    fun serve() {
        server.createContext("/") { exchange ->
            val body = pages[exchange.requestURI.path.drop(1)]?.toByteArray()
            // A length of -1 tells the JDK server there is no body, which is what the 500 reply
            // sends.
            exchange.sendResponseHeaders(if (body == null) 500 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun refreshStoresRssAndAtomItemsOnceAndMarksFailingFeeds() {
        pages["rss"] = rss("r1", "r2")
        pages["atom"] = "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>A</title><id>urn:a</id><updated>2026-01-01T00:00:00Z</updated>" +
                "<entry><title>a1</title><id>urn:a1</id><updated>2026-01-01T00:00:00Z</updated><link href=\"https://example.org/a1\"/><content>a1</content></entry></feed>"
        storeFeed(Feed(link = url("rss")))
        storeFeed(Feed(link = url("atom")))
        // A disabled feed is skipped, and nothing is stored for off even after it gets a page.
        storeFeed(Feed(link = url("off"), onoff = false))
        val failing = storeFeed(Feed(link = url("failing")))
        refresh()
        // Two RSS items plus one Atom entry make 3. The failing feed adds none and is flagged.
        assertEquals(3, entryCount())
        assertTrue(inBackground { App.db.feedDao().findById(failing)!!.fetchError })
        pages["failing"] = rss("f1")
        pages["off"] = rss("o1")
        refresh()
        // Only f1 is new: r1, r2 and a1 are not stored again, and off is still skipped. A
        // successful fetch clears the error flag.
        assertEquals(4, entryCount())
        assertTrue(!inBackground { App.db.feedDao().findById(failing)!!.fetchError })
    }

    @Test
    fun autoRefreshNotifiesNewEntriesOnlyWhileMainScreenIsNotInFront() {
        pages["rss"] = rss("r1")
        storeFeed(Feed(link = url("rss")))
        val main = startMain()
        // While the main screen is resumed, new entries raise no notification.
        refresh(fromAutoRefresh = true)
        assertNull(notifications.getNotification(0))
        main.pause()
        pages["rss"] = rss("r1", "r2")
        refresh(fromAutoRefresh = true)
        // After pause, a new entry raises notification 0, whose content intent carries
        // EXTRA_FROM_NOTIF.
        val notification = notifications.getNotification(0)
        val opened = shadowOf(notification.contentIntent).savedIntent
        assertTrue(opened.getBooleanExtra("EXTRA_FROM_NOTIF", false))
        // Delivering that intent to the main screen cancels the notification and selects the
        // unreads tab.
        main.newIntent(opened).resume()
        assertNull(notifications.getNotification(0))
        assertEquals(R.id.unreads, main.get().findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId)
    }

    @Test
    fun autoRefreshJobFollowsSettingsAndRunsTheRefresh() {
        val scheduler = context.getSystemService(JobScheduler::class.java)
        // With default settings, exactly one periodic job is scheduled with a 3600000 ms interval.
        // Turning auto_refresh_enabled off and calling again cancels it.
        AutoRefreshJobService.initAutoRefresh(context)
        val job = scheduler.allPendingJobs.single()
        assertTrue(job.isPeriodic)
        assertEquals(3600000L, job.intervalMillis)
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("auto_refresh_enabled", false).commit()
        AutoRefreshJobService.initAutoRefresh(context)
        assertTrue(scheduler.allPendingJobs.isEmpty())

        pages["rss"] = rss("r1")
        storeFeed(Feed(link = url("rss")))
        val service = Robolectric.buildService(AutoRefreshJobService::class.java).create().get()
        // true means the job is still running. It reports finished once the refresh has stored the
        // entry.
        assertTrue(service.onStartJob(null))
        idleUntil { shadowOf(service).isJobFinished }
        assertEquals(1, entryCount())
    }
}
