/*
 * Robolectric tests of the entry list and the entry details screen over three entries in one feed.
 * storeEntries runs before each test and stores e1 (newest, favourite), e2 (read) and e3 (oldest,
 * unread). The tests drive the main screen's bottom tabs, search, row clicks and screen width.
 * They check which rows are shown, which activity or intent is started, and what is written to the
 * entry table.
 */
package app.zalbelio.rus_r36

import android.content.Intent
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.zalbelio.rus_r36.data.entities.Feed
import app.zalbelio.rus_r36.ui.entrydetails.EntryDetailsActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class EntriesTest {

    @Before
    fun storeEntries() {
        // The dates fix the display order e1, e2, e3. The flags make the favourites tab show only
        // e1 and the unreads tab show e1 and e3.
        storeFeed(Feed(link = "https://example.org/a", title = "A"),
                entry("e1", date = 3, favorite = true), entry("e2", date = 2, read = true), entry("e3", date = 1))
    }

    private fun shownEntries(activity: android.app.Activity, vararg ids: String) {
        val list = activity.findViewById<RecyclerView>(R.id.list)
        // Compares the text1 of each visible row with the ids in order, so a missing row and a
        // wrong order both fail.
        idleUntil { list.texts(android.R.id.text1) == ids.toList() }
    }

    @Test
    fun tabsAndSearchNarrowTheList() {
        val activity = startMain().get()
        val navigation = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        shownEntries(activity, "e1", "e2", "e3")
        navigation.selectedItemId = R.id.favorites
        shownEntries(activity, "e1")
        navigation.selectedItemId = R.id.unreads
        // e2 is left out because it is read.
        shownEntries(activity, "e1", "e3")
        navigation.selectedItemId = R.id.all
        val search = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.search)
        search.expandActionView()
        (search.actionView as SearchView).setQuery("3", false)
        shownEntries(activity, "e3")
        // Back first collapses the expanded search, and the full list comes back.
        activity.onBackPressed()
        assertTrue(!search.isActionViewExpanded)
        shownEntries(activity, "e1", "e2", "e3")
    }

    @Test
    fun shortcutActionSelectsItsTab() {
        val activity = startMain(Intent("app.zalbelio.rus_r36.intent.UNREADS")).get()
        assertEquals(R.id.unreads, activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId)
        shownEntries(activity, "e1", "e3")
    }

    @Test
    fun oneColumnOpensDetailsActivityOrBrowser() {
        val activity = startMain().get()
        shownEntries(activity, "e1", "e2", "e3")
        val list = activity.findViewById<RecyclerView>(R.id.list)
        // In the one-column layout, child 1 is e2. The details activity receives that id plus the
        // ids of all shown entries in list order.
        list.getChildAt(1).performClick()
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(EntryDetailsActivity::class.java.name, details.component!!.className)
        assertEquals("e2", details.getStringExtra("ARG_ENTRY_ID"))
        assertEquals(listOf("e1", "e2", "e3"), details.getSerializableExtra("ARG_ALL_ENTRIES_IDS"))

        // commit writes synchronously, so the preference is in place before the next click reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("open_browser_directly", true).commit()
        list.getChildAt(2).performClick()
        val application = shadowOf(RuntimeEnvironment.getApplication())
        var browser: Intent? = null
        // The browser intent is recorded on the application, not the activity. Started activities
        // are drained until one with ACTION_VIEW appears.
        idleUntil { browser = application.nextStartedActivity; browser?.action == Intent.ACTION_VIEW }
        assertEquals("https://example.org/e3", browser!!.dataString)
    }

    @Test
    fun detailsMarkShownEntriesReadAndToggleFavourite() {
        // Only e1 and e3 are passed, so page 0 is e1 and the screen opens on e3.
        val intent = Intent(RuntimeEnvironment.getApplication(), EntryDetailsActivity::class.java)
                .putExtra("ARG_ENTRY_ID", "e3").putExtra("ARG_ALL_ENTRIES_IDS", arrayListOf("e1", "e3"))
        val activity = Robolectric.buildActivity(EntryDetailsActivity::class.java, intent).setup().get()
        val dao = App.db.entryDao()
        // Opening an entry marks it read, and paging to e1 must mark e1 read too.
        idleUntil { inBackground { dao.findById("e3")!!.read } }
        activity.findViewById<ViewPager2>(R.id.pager).currentItem = 0
        idleUntil { inBackground { dao.findById("e1")!!.read } }
        shadowOf(activity).clickMenuItem(R.id.favorite)
        // e1 was stored as a favourite, so one click on the menu item clears the flag.
        idleUntil { inBackground { !dao.findById("e1")!!.favorite } }
    }

    @Test
    @Config(qualifiers = "w700dp-h500dp")
    fun twoColumnsShowDetailsBesideTheListUntilNarrowed() {
        val controller = startMain()
        val activity = controller.get()
        shownEntries(activity, "e1", "e2", "e3")
        val list = activity.findViewById<RecyclerView>(R.id.list)
        list.getChildAt(1).performClick()
        idleUntil { activity.findViewById<View>(R.id.entry_details_container).visibility == View.VISIBLE }
        // The clicked row is marked selected, and the selection follows the pager: moving to page
        // 2 selects row 2.
        idleUntil { list.getChildAt(1).isSelected }
        activity.findViewById<ViewPager2>(R.id.pager).currentItem = 2
        idleUntil { list.getChildAt(2).isSelected }

        // Narrowing and recreating keeps the open entry, now full-screen with the list hidden.
        // Back then removes the pager and shows the list again.
        RuntimeEnvironment.setQualifiers("w400dp")
        val narrow = controller.recreate().get()
        idleUntil { narrow.findViewById<View>(R.id.pager) != null }
        assertEquals(View.GONE, narrow.findViewById<View>(R.id.entries_list_container).visibility)
        narrow.onBackPressed()
        idleUntil { narrow.findViewById<View>(R.id.pager) == null }
        assertEquals(View.VISIBLE, narrow.findViewById<View>(R.id.entries_list_container).visibility)
        assertEquals(View.GONE, narrow.findViewById<View>(R.id.entry_details_container).visibility)
    }
}
