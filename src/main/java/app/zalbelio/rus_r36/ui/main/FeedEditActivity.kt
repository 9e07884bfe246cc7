package app.zalbelio.rus_r36.ui.main

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.zalbelio.rus_r36.App
import app.zalbelio.rus_r36.R
import app.zalbelio.rus_r36.data.entities.Feed
import org.jetbrains.anko.doAsync

const val EXTRA_FEED_ID = "EXTRA_FEED_ID"

/**
 * Edits the title and the link of the feed with the id EXTRA_FEED_ID. An empty link is refused.
 */
class FeedEditActivity : AppCompatActivity() {

    private var feed: Feed? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feed_edit)
        val id = intent.getLongExtra(EXTRA_FEED_ID, -1L)
        doAsync {
            val stored = App.db.feedDao().findById(id)
            runOnUiThread {
                feed = stored
                if (savedInstanceState == null && stored != null) {
                    findViewById<EditText>(R.id.feed_title).setText(stored.title)
                    findViewById<EditText>(R.id.feed_link).setText(stored.link)
                }
            }
        }
        findViewById<Button>(R.id.save).setOnClickListener { save() }
    }

    private fun save() {
        val link = findViewById<EditText>(R.id.feed_link).text.toString().trim()
        if (link.isEmpty()) {
            Toast.makeText(this, R.string.empty_link, Toast.LENGTH_SHORT).show()
            return
        }
        val edited = feed?.copy(title = findViewById<EditText>(R.id.feed_title).text.toString(), link = link) ?: return
        doAsync { App.db.feedDao().update(edited) }
        finish()
    }
}
