package app.zalbelio.rus_r36.ui.entries

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.zalbelio.rus_r36.App
import app.zalbelio.rus_r36.R
import app.zalbelio.rus_r36.data.entities.Entry
import app.zalbelio.rus_r36.data.entities.Feed
import app.zalbelio.rus_r36.ui.main.MainNavigator
import app.zalbelio.rus_r36.utils.ListAdapter
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * The entries of a feed, newest first, narrowed by the bottom navigation's tab and the toolbar's
 * search. A null feed, or the All entries feed (id -1), lists every entry; a feed also lists the
 * entries of the feeds grouped under it.
 */
class EntriesFragment : Fragment() {

    companion object {
        private const val ARG_FEED_ID = "ARG_FEED_ID"

        fun newInstance(feed: Feed?) = EntriesFragment().apply {
            arguments = Bundle().apply { putLong(ARG_FEED_ID, feed?.id ?: -1L) }
        }
    }

    private data class Filter(val feedId: Long, val tab: Int, val search: String)

    private val filter = MutableLiveData<Filter>()
    private var selectedEntryId: String? = null
    private val adapter = ListAdapter<Entry>({ LayoutInflater.from(it.context).inflate(android.R.layout.simple_list_item_1, it, false) }) { view, entry ->
        (view as TextView).apply {
            text = entry.title
            setTypeface(null, if (entry.read) Typeface.NORMAL else Typeface.BOLD)
            isSelected = entry.id == selectedEntryId
            setBackgroundColor(if (isSelected) 0x40808080 else Color.TRANSPARENT)
            setOnClickListener { (activity as? MainNavigator)?.goToEntryDetails(entry.id, shownIds()) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        filter.value = Filter(requireArguments().getLong(ARG_FEED_ID), R.id.all, "")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<RecyclerView>(R.id.list).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@EntriesFragment.adapter
        }
        requireActivity().findViewById<BottomNavigationView>(R.id.bottom_navigation).apply {
            setOnItemSelectedListener {
                filter.value = filter.value!!.copy(tab = it.itemId)
                true
            }
            filter.value = filter.value!!.copy(tab = selectedItemId)
        }
        filter.switchMap {
            App.db.entryDao().getObserveList(it.feedId, it.tab == R.id.favorites, it.tab == R.id.unreads, it.search)
        }.observe(viewLifecycleOwner) { adapter.items = it }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        val searchView = SearchView(requireContext())
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String) = true

            override fun onQueryTextChange(newText: String): Boolean {
                filter.value = filter.value!!.copy(search = newText)
                return true
            }
        })
        menu.add(Menu.NONE, R.id.search, Menu.NONE, R.string.search)
                .setIcon(android.R.drawable.ic_menu_search)
                .setActionView(searchView)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
    }

    fun setFeed(feed: Feed?) {
        val feedId = feed?.id ?: -1L
        requireArguments().putLong(ARG_FEED_ID, feedId)
        filter.value = filter.value!!.copy(feedId = feedId)
    }

    fun setSelectedEntryId(selectedEntryId: String) {
        this.selectedEntryId = selectedEntryId
        adapter.notifyDataSetChanged()
    }

    private fun shownIds(): List<String> = adapter.items.map { it.id }
}
