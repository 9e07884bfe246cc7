/*
 * Lists every stored feed as a switch row and writes each toggle straight back to the feed table.
 * Rows come from an observed query of all feeds. Any database update, including one made by a
 * toggle here, pushes a new list into the adapter, which rebinds every row.
 */
package app.zalbelio.rus_r36.ui.sources

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.zalbelio.rus_r36.App
import app.zalbelio.rus_r36.R
import app.zalbelio.rus_r36.data.entities.Feed
import app.zalbelio.rus_r36.utils.ListAdapter
import org.jetbrains.anko.doAsync

/**
 * Every feed by display priority, with a switch: a feed switched off leaves the drawer and is not
 * refreshed.
 */
class SourcesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.list)
        // Converts 16 dp to pixels. At density 2.0 this gives 32 px on every side.
        val padding = (16 * resources.displayMetrics.density).toInt()
        val adapter = ListAdapter<Feed>({ SwitchCompat(this).apply { setPadding(padding, padding, padding, padding) } }) { view, feed ->
            (view as SwitchCompat).apply {
                // Clears the listener before setting isChecked because rows are recycled.
                // Otherwise the previous feed's listener would fire and write that feed's onoff
                // from this row's state.
                setOnCheckedChangeListener(null)
                // Uses the link when the feed has no title.
                text = feed.title ?: feed.link
                isChecked = feed.onoff
                // Runs the write off the main thread. It copies the bound feed with only onoff
                // changed, so the other fields are written back as they were at bind time.
                setOnCheckedChangeListener { _, checked -> doAsync { App.db.feedDao().update(feed.copy(onoff = checked)) } }
            }
        }
        findViewById<RecyclerView>(R.id.list).apply {
            layoutManager = LinearLayoutManager(this@SourcesActivity)
            this.adapter = adapter
        }
        App.db.feedDao().getObserveAll().observe(this) { adapter.items = it }
    }
}
