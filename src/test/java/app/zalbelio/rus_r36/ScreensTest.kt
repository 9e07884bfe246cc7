/*
 * Tests the screens reached from the main activity: the overflow popup and drawer buttons,
 * settings, sources, feed management, feed editing and about. start builds an activity with Long
 * extras through its full setup. listView searches a view tree depth first for a ListView. Each
 * test changes something on one screen and checks the effect where the app reads it: the
 * preference store, the job scheduler, the drawer or the database.
 */
package app.zalbelio.rus_r36

import android.app.Activity
import android.app.job.JobScheduler
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.children
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.zalbelio.rus_r36.service.AutoRefreshJobService
import androidx.recyclerview.widget.RecyclerView
import app.zalbelio.rus_r36.data.entities.Feed
import app.zalbelio.rus_r36.ui.about.AboutActivity
import app.zalbelio.rus_r36.ui.feeds.FeedListEditActivity
import app.zalbelio.rus_r36.ui.main.EXTRA_FEED_ID
import app.zalbelio.rus_r36.ui.main.FeedEditActivity
import app.zalbelio.rus_r36.ui.settings.SettingsActivity
import app.zalbelio.rus_r36.ui.sources.SourcesActivity
import app.zalbelio.rus_r36.utils.getPrefBoolean
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    /**
     * Takes only Long extras, the type EXTRA_FEED_ID uses.
     */
    private inline fun <reified T : Activity> start(vararg extras: Pair<String, Long>) = Robolectric.buildActivity(T::class.java,
            Intent().apply { extras.forEach { putExtra(it.first, it.second) } }).setup().get()

    /**
     * Returns this view if it is a ListView, otherwise the first match among its descendants, or
     * null.
     */
    private fun View.listView(): ListView? = this as? ListView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.listView() }

    @Test
    fun popupItemsAndDrawerButtonsOpenTheirScreens() {
        val activity = startMain().get()
        // The dialog already showing after start, so the first popup item can be checked to open a
        // new one.
        val consent = ShadowDialog.getLatestDialog()
        val screens = listOf(null, SettingsActivity::class, SourcesActivity::class, FeedListEditActivity::class, AboutActivity::class)
        // Popup positions in order: 0 opens a dialog, and 1 to 4 open the listed activities.
        screens.forEachIndexed { position, screen ->
            activity.findViewById<View>(R.id.more).performClick()
            idleUntil { true }
            @Suppress("UNCHECKED_CAST")
            val windows = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
                    .get(WindowManagerGlobal.getInstance()) as List<View>
            windows.last().listView()!!.performItemClick(null, position, 0)
            if (screen == null) assertNotSame(consent, ShadowDialog.getLatestDialog())
            else assertEquals(screen.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
        activity.findViewById<View>(R.id.sources_button).performClick()
        assertEquals(SourcesActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Clicking privacy must show a dialog other than the latest one.
        val shown = ShadowDialog.getLatestDialog()
        activity.findViewById<View>(R.id.privacy_button).performClick()
        assertNotSame(shown, ShadowDialog.getLatestDialog())
    }

    @Test
    fun settingsWriteWhatTheAppReads() {
        val activity = start<SettingsActivity>()
        val settings = activity.supportFragmentManager.fragments.single() as PreferenceFragmentCompat
        // Clicking the switch preference flips it and stores the value under the key that
        // getPrefBoolean reads.
        settings.findPreference<Preference>("open_browser_directly")!!.performClick()
        assertTrue(getPrefBoolean(activity, "open_browser_directly", false))
        val scheduler = activity.getSystemService(JobScheduler::class.java)
        // Schedules a job first, so turning auto refresh off through the fragment's listener has a
        // job to cancel.
        AutoRefreshJobService.initAutoRefresh(activity)
        settings.findPreference<Preference>("auto_refresh_enabled")!!.performClick()
        assertTrue(scheduler.allPendingJobs.isEmpty())
    }

    @Test
    fun sourceSwitchedOffLeavesTheDrawer() {
        storeFeed(Feed(link = "https://example.org/a", title = "A"))
        val list = start<SourcesActivity>().findViewById<RecyclerView>(R.id.list)
        idleUntil { list.childCount == 1 }
        (list.getChildAt(0) as SwitchCompat).performClick()
        val nav = startMain().get().findViewById<RecyclerView>(R.id.nav)
        idleUntil { nav.texts(R.id.feed_title) == listOf("All entries", "BBC News", "The Guardian") }
    }

    @Test
    fun manageFeedsOpensAndDeletesFeeds() {
        val id = storeFeed(Feed(link = "https://example.org/a", title = "A"), entry("a1"))
        val activity = start<FeedListEditActivity>()
        val list = activity.findViewById<RecyclerView>(R.id.list)
        idleUntil { list.childCount == 1 }
        list.getChildAt(0).performClick()
        // A row click opens the feed editor with that feed's id.
        assertEquals(id, shadowOf(activity).nextStartedActivity.getLongExtra(EXTRA_FEED_ID, 0))
        list.getChildAt(0).findViewById<View>(R.id.delete).performClick()
        idleUntil { list.childCount == 0 }
        // Deleting a feed also removes its entries.
        assertNull(inBackground { App.db.entryDao().findById("a1") })
    }

    @Test
    fun feedEditSavesAndRefusesAnEmptyLink() {
        val id = storeFeed(Feed(link = "https://example.org/a", title = "A"))
        val activity = start<FeedEditActivity>(EXTRA_FEED_ID to id)
        val link = activity.findViewById<EditText>(R.id.feed_link)
        // The form is filled from the stored feed without blocking, so the test waits for the link
        // text.
        idleUntil { link.text.isNotEmpty() }
        link.setText("")
        activity.findViewById<View>(R.id.save).performClick()
        // Saving with an empty link shows the empty_link toast and keeps the screen open. A
        // non-empty link finishes the screen and updates the stored feed.
        assertEquals(activity.getString(R.string.empty_link), ShadowToast.getTextOfLatestToast())
        link.setText("https://example.org/b")
        activity.findViewById<View>(R.id.save).performClick()
        assertTrue(activity.isFinishing)
        idleUntil { inBackground { App.db.feedDao().findById(id)!!.link } == "https://example.org/b" }
    }

    @Test
    fun aboutShowsNameAndVersion() {
        val text = start<AboutActivity>().findViewById<TextView>(R.id.about_text).text.toString()
        assertEquals("News Reader\nVersion 1.0", text)
    }
}
