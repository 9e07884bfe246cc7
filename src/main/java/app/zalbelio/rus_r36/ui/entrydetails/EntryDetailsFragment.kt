package app.zalbelio.rus_r36.ui.entrydetails

import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import app.zalbelio.rus_r36.App
import app.zalbelio.rus_r36.R
import app.zalbelio.rus_r36.data.entities.Entry
import app.zalbelio.rus_r36.ui.main.MainNavigator
import app.zalbelio.rus_r36.utils.ListAdapter
import org.jetbrains.anko.doAsync

/**
 * Shows an entry and lets the reader swipe through the others of the list. Each entry shown is
 * marked read; the toolbar's star toggles the shown entry's favourite.
 */
class EntryDetailsFragment : Fragment() {

    companion object {
        private const val ARG_ENTRY_ID = "ARG_ENTRY_ID"
        private const val ARG_ALL_ENTRIES_IDS = "ARG_ALL_ENTRIES_IDS"

        fun newInstance(entryId: String, allEntryIds: List<String>) = EntryDetailsFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_ENTRY_ID, entryId)
                putStringArrayList(ARG_ALL_ENTRIES_IDS, ArrayList(allEntryIds))
            }
        }
    }

    private var entries = emptyMap<String, Entry>()
    private val adapter = ListAdapter<String>({ LayoutInflater.from(it.context).inflate(R.layout.item_entry_details, it, false) }) { view, id ->
        val entry = entries[id]
        view.findViewById<TextView>(R.id.entry_title).text = entry?.title
        view.findViewById<TextView>(R.id.entry_date).text = entry?.let { DateFormat.getDateFormat(view.context).format(it.publicationDate) }
        view.findViewById<TextView>(R.id.entry_content).text = HtmlCompat.fromHtml(entry?.content ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    private fun shownId() = requireArguments().getString(ARG_ENTRY_ID)!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        val ids = requireArguments().getStringArrayList(ARG_ALL_ENTRIES_IDS)!!
        adapter.items = if (shownId() in ids) ids else listOf(shownId()) + ids
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            ViewPager2(inflater.context).apply { id = R.id.pager }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (view as ViewPager2).apply {
            adapter = this@EntryDetailsFragment.adapter
            setCurrentItem(this@EntryDetailsFragment.adapter.items.indexOf(shownId()), false)
            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) = show(this@EntryDetailsFragment.adapter.items[position])
            })
        }
        show(shownId())
        App.db.entryDao().getObserveByIds(adapter.items).observe(viewLifecycleOwner) { list ->
            entries = list.associateBy { it.id }
            adapter.notifyDataSetChanged()
            activity?.invalidateOptionsMenu()
        }
    }

    private fun show(entryId: String) {
        requireArguments().putString(ARG_ENTRY_ID, entryId)
        doAsync { App.db.entryDao().markAsRead(entryId) }
        (activity as? MainNavigator)?.setSelectedEntryId(entryId)
        activity?.invalidateOptionsMenu()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.add(Menu.NONE, R.id.favorite, Menu.NONE, R.string.favorite).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        menu.findItem(R.id.favorite)?.setIcon(if (entries[shownId()]?.favorite == true) android.R.drawable.btn_star_big_on
        else android.R.drawable.btn_star_big_off)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.favorite) return super.onOptionsItemSelected(item)
        val entry = entries[shownId()] ?: return true
        doAsync { App.db.entryDao().setFavorite(entry.id, !entry.favorite) }
        return true
    }
}
