package app.zalbelio.rus_r36

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.preference.PreferenceManager
import app.zalbelio.rus_r36.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startShowsMainScreenAndWritesFirstLaunchDefaults() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = activity.findViewById<RecyclerView>(R.id.nav)
        idleUntil { nav.adapter!!.itemCount == 3 }
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        assertEquals("DARK", prefs.getString("theme", null))
        assertEquals(false, prefs.getBoolean("first_open", true))
        assertEquals("DISABLED", prefs.getString("gps_enabled", null))
    }
}
