package app.zalbelio.rus_r36.ui.feeds

import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.zalbelio.rus_r36.App
import app.zalbelio.rus_r36.R
import app.zalbelio.rus_r36.data.entities.Feed
import app.zalbelio.rus_r36.ui.main.DeleteFeedTask
import app.zalbelio.rus_r36.ui.main.EXTRA_FEED_ID
import app.zalbelio.rus_r36.ui.main.FeedEditActivity
import app.zalbelio.rus_r36.utils.ListAdapter
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity

/**
 * Every feed: a tap opens it for editing, its delete button removes it with its entries.
 */
class FeedListEditActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.list)
        val adapter = ListAdapter<Feed>({ LayoutInflater.from(this).inflate(R.layout.item_feed_edit, it, false) }) { view, feed ->
            view.findViewById<TextView>(R.id.feed_title).text = feed.title ?: feed.link
            view.setOnClickListener { startActivity<FeedEditActivity>(EXTRA_FEED_ID to feed.id) }
            view.findViewById<Button>(R.id.delete).setOnClickListener { doAsync { DeleteFeedTask(feed).call() } }
        }
        findViewById<RecyclerView>(R.id.list).apply {
            layoutManager = LinearLayoutManager(this@FeedListEditActivity)
            this.adapter = adapter
        }
        App.db.feedDao().getObserveAll().observe(this) { adapter.items = it }
    }
}
