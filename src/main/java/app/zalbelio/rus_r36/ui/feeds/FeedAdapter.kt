package app.zalbelio.rus_r36.ui.feeds

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.zalbelio.rus_r36.R
import app.zalbelio.rus_r36.data.entities.Feed
import app.zalbelio.rus_r36.data.entities.FeedWithCount

/**
 * The drawer's feed tree: one row per group, and below an expanded group a row per sub feed. The
 * groups list is read as it is whenever notifyParentDataSetChanged is called.
 */
class FeedAdapter(private val groups: List<FeedGroup>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private class Row(val feed: FeedWithCount, val group: FeedGroup?)

    private var rows = emptyList<Row>()
    private val expanded = HashSet<Long>()
    private var clickHandler: (Feed) -> Unit = {}
    private var longClickHandler: (Feed) -> Unit = {}

    var selectedItemId = -1L
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    fun onFeedClick(handler: (Feed) -> Unit) {
        clickHandler = handler
    }

    fun onFeedLongClick(handler: (Feed) -> Unit) {
        longClickHandler = handler
    }

    fun notifyParentDataSetChanged(preserveExpansionState: Boolean) {
        if (!preserveExpansionState) expanded.clear()
        rows = groups.flatMap { group ->
            listOf(Row(group.feedWithCount, group)) +
                    if (group.feedWithCount.feed.id in expanded) group.subFeeds.map { Row(it, null) } else emptyList()
        }
        notifyDataSetChanged()
    }

    fun onSaveInstanceState(outState: Bundle) = outState.putLongArray("expanded_feeds", expanded.toLongArray())

    fun onRestoreInstanceState(savedInstanceState: Bundle) {
        savedInstanceState.getLongArray("expanded_feeds")?.let { expanded.addAll(it.toList()) }
        notifyParentDataSetChanged(true)
    }

    override fun getItemCount() = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_feed, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        val feed = row.feed.feed
        val view = holder.itemView
        val expandable = row.group?.subFeeds?.isNotEmpty() == true
        view.findViewById<TextView>(R.id.feed_title).apply {
            text = feed.title ?: feed.link
            setTextColor(if (feed.fetchError) Color.RED else Color.WHITE)
        }
        view.findViewById<TextView>(R.id.feed_count).text = if (row.feed.entryCount > 0) row.feed.entryCount.toString() else ""
        view.findViewById<TextView>(R.id.feed_expand).apply {
            text = if (!expandable) "" else if (feed.id in expanded) "▾" else "▸"
            setOnClickListener {
                if (expandable && !expanded.remove(feed.id)) expanded.add(feed.id)
                notifyParentDataSetChanged(true)
            }
        }
        view.isSelected = feed.id == selectedItemId
        view.setBackgroundColor(if (view.isSelected) 0x40FFFFFF else Color.TRANSPARENT)
        view.setOnClickListener {
            selectedItemId = feed.id
            clickHandler(feed)
        }
        view.setOnLongClickListener {
            longClickHandler(feed)
            true
        }
    }
}
