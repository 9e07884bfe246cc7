/*
 * Robolectric tests of the main activity: first-launch defaults, the bundled feeds, the drawer
 * tree and the actions on a feed row. Database reads in the tests go through inBackground. The
 * drawer starts with an All entries row and two bundled feeds. Stored feeds follow those three
 * rows, and their order follows display priority.
 */
package app.zalbelio.rus_r36

import android.graphics.Color
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.core.view.children
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.zalbelio.rus_r36.data.entities.Feed
import app.zalbelio.rus_r36.service.FetcherService
import app.zalbelio.rus_r36.ui.main.*
import com.yandex.metrica.YandexMetrica
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * A getter, so App.db is read again on every access instead of being kept in a field.
     */
    private val feedDao get() = App.db.feedDao()

    @Test
    fun startShowsMainScreenAndWritesFirstLaunchDefaults() {
        val controller = startMain()
        val activity = controller.get()
        // Three rows: All entries plus the two feeds added on first launch.
        idleUntil { activity.findViewById<RecyclerView>(R.id.nav).adapter!!.itemCount == 3 }
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        // First launch stores the DARK theme and location as DISABLED, and clears first_open.
        assertEquals(listOf("DARK", "DISABLED"), listOf(prefs.getString("theme", null), prefs.getString("gps_enabled", null)))
        assertFalse(prefs.getBoolean("first_open", true))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bottom_navigation).visibility)
        // The analytics session is open while the activity is resumed, and pause closes it.
        assertTrue(YandexMetrica.sessionActive)
        // Starting also asks FetcherService for a refresh through its REFRESH action.
        val refresh = shadowOf(activity).nextStartedService
        assertEquals(FetcherService::class.java.name, refresh.component!!.className)
        assertEquals("app.zalbelio.rus_r36.REFRESH", refresh.action)
        controller.pause()
        assertFalse(YandexMetrica.sessionActive)
    }

    @Test
    fun coldStartsAddBundledFeedsOnceAndDeleteOutdatedOne() {
        // The outdated feed gets an entry so the test can check that the entry is removed along
        // with the feed.
        val outdated = storeFeed(Feed(link = "https://www.nasa.gov/rss/dyn/breaking_news.rss"), entry("old"))
        startMain()
        // After the start, only the two bundled feeds remain enabled, and the outdated feed is
        // gone.
        idleUntil { inBackground { feedDao.getAllEnabled().size == 2 && feedDao.findById(outdated) == null } }
        assertNull(inBackground { App.db.entryDao().findById("old") })
        val bbc = inBackground { feedDao.getAllEnabled() }.first { it.title == "BBC News" }
        // Renames one bundled feed and starts again to check that bundled feeds are added only
        // once. A second copy would appear as an extra bundled title next to Mine.
        inBackground { feedDao.update(bbc.copy(title = "Mine")) }
        startMain()
        Thread.sleep(300)
        assertEquals(listOf("Mine", "The Guardian"), inBackground { feedDao.getAllEnabled() }.map { it.title!! }.sorted())
    }

    @Test
    fun drawerShowsFeedTreeAndFetchErrors() {
        // Priority 10 places A after the bundled feeds. B is A's child, so the drawer shows B only
        // when A is expanded.
        val parent = storeFeed(Feed(link = "https://example.org/a", title = "A", displayPriority = 10), entry("a1"), entry("a2"))
        storeFeed(Feed(link = "https://example.org/b", title = "B", groupId = parent, fetchError = true), entry("b1"))
        val controller = startMain()
        val activity = controller.get()
        val nav = activity.findViewById<RecyclerView>(R.id.nav)
        idleUntil { nav.texts(R.id.feed_title) == listOf("All entries", "BBC News", "The Guardian", "A") }
        // The All entries count is 3: a1, a2 and the child's b1.
        assertEquals("3", nav.texts(R.id.feed_count)[0])
        val hint = activity.findViewById<TextView>(R.id.drawer_hint)
        // B's fetch error turns the drawer hint red and shows the fetch-error explanation.
        assertEquals(Color.RED, hint.currentTextColor)
        assertEquals(activity.getString(R.string.drawer_fetch_error_explanation), hint.text.toString())

        // Row 3 is A, and expanding it inserts B beneath it as row 4.
        nav.getChildAt(3).findViewById<View>(R.id.feed_expand).performClick()
        idleUntil { nav.childCount == 5 }
        assertEquals("B", nav.texts(R.id.feed_title)[4])
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer)
        // The toolbar's ImageButton opens the drawer. computeScroll advances the drawer animation
        // each time the condition is checked.
        activity.findViewById<Toolbar>(R.id.toolbar).children.first { it is ImageButton }.performClick()
        idleUntil { drawer.computeScroll(); drawer.isDrawerOpen(GravityCompat.START) }
        activity.onBackPressed()
        idleUntil { drawer.computeScroll(); !drawer.isDrawerOpen(GravityCompat.START) }
        // The expanded state survives recreation, so B is still listed.
        val nav2 = controller.recreate().get().findViewById<RecyclerView>(R.id.nav)
        idleUntil { nav2.texts(R.id.feed_title).contains("B") }
    }

    @Test
    fun feedTapListsItsEntriesAndLongPressEditsIt() {
        val parent = storeFeed(Feed(link = "https://example.org/a", title = "A", displayPriority = 10), entry("a1", date = 2))
        storeFeed(Feed(link = "https://example.org/b", title = "B", groupId = parent), entry("b1", date = 1))
        storeFeed(Feed(link = "https://example.org/c", title = "C", displayPriority = 11), entry("c1"))
        val activity = startMain().get()
        val nav = activity.findViewById<RecyclerView>(R.id.nav)
        val list = activity.findViewById<RecyclerView>(R.id.list)
        // Five drawer rows, because B is hidden under A, and three entries in the All list.
        idleUntil { nav.childCount == 5 && list.childCount == 3 }
        nav.getChildAt(3).performClick()
        // Tapping A lists the entries of A and its child B, newest first.
        idleUntil { list.texts(android.R.id.text1) == listOf("a1", "b1") }
        // A long press opens FeedEditActivity with the id of the pressed feed.
        nav.getChildAt(3).performLongClick()
        val edit = shadowOf(activity).nextStartedActivity
        assertEquals(FeedEditActivity::class.java.name, edit.component!!.className)
        assertEquals(parent, edit.getLongExtra(EXTRA_FEED_ID, 0))
    }
}
