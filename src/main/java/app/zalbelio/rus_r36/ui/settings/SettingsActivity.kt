/*
 * Shows the preference screen built from the settings XML and keeps the auto-refresh job in step
 * with it. The fragment listens to the default shared preferences only between resume and pause.
 * While it listens, any change to a key starting with auto_refresh reruns
 * AutoRefreshJobService.initAutoRefresh with the fragment's context.
 */
package app.zalbelio.rus_r36.ui.settings

import android.content.SharedPreferences
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceFragmentCompat
import app.zalbelio.rus_r36.R
import app.zalbelio.rus_r36.service.AutoRefreshJobService

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs only on a fresh start: after recreation the fragment manager restores the existing
        // fragment, and replacing it again would throw away its state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, SettingsFragment()).commit()
        }
    }

    /**
     * The preferences that the app reads; a change to auto refresh schedules or cancels its job.
     */
    class SettingsFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.settings, rootKey)
        }

        override fun onResume() {
            super.onResume()
            preferenceManager.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        }

        override fun onPause() {
            // Unregisters before super.onPause, so this fragment gets no change callbacks once it
            // is no longer in front. It pairs with the registration in onResume.
            preferenceManager.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
            super.onPause()
        }

        override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
            // Matches every key with that prefix, such as auto_refresh_enabled. A null key
            // compares as false and is ignored.
            if (key?.startsWith("auto_refresh") == true) AutoRefreshJobService.initAutoRefresh(requireContext())
        }
    }
}
