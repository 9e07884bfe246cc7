package app.zalbelio.rus_r36.ui.entrydetails

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Hosts the details of the entry ARG_ENTRY_ID among the ids ARG_ALL_ENTRIES_IDS.
 */
class EntryDetailsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val ids = (intent.getSerializableExtra("ARG_ALL_ENTRIES_IDS") as? List<*>)?.map { it.toString() } ?: emptyList()
            supportFragmentManager.beginTransaction()
                    .replace(android.R.id.content, EntryDetailsFragment.newInstance(intent.getStringExtra("ARG_ENTRY_ID")!!, ids))
                    .commit()
        }
    }
}
