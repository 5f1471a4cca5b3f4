/*
 * Shows one chapter of a book as a scrollable list and lets the reader search, zoom and step
 * between chapters. onActivityCreated picks where the chapter comes from: a pending bookmark, a
 * navigation string, or a selection published through a shared view model. That choice sets
 * bookItemLink, and initView then builds the adapter, wires the buttons and scroll listener, and
 * after a short delay starts stepping toward the requested row. Search filters the list on a
 * background thread and hands the result to the adapter on the UI thread. onPause stores the first
 * visible row as a bookmark object.
 */
package com.velbetra.reader.view.page.book

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.velbetra.reader.FileManager
import com.velbetra.reader.MainActivity
import com.velbetra.reader.R
import com.velbetra.reader.model.Bookmark
import com.velbetra.reader.model.DataManager
import com.velbetra.reader.model.book.BookItem
import com.velbetra.reader.model.book.BookItemLink
import com.velbetra.reader.model.book.BookSectionLinkSharedViewModel
import com.velbetra.reader.view.base.SearchFragment
import com.velbetra.reader.viewstate.ViewStateEnum

class BookPageFragment : SearchFragment() {
    /**
     * Full item list of the current chapter. Search results are filtered from it, and onPause uses
     * it to map a visible item back to its unfiltered position.
     */
    lateinit var data: ArrayList<BookItem>
    var mRecyclerView: RecyclerView? = null
    var mAdapter: BookPageRecyclerViewAdapter? = null
    private var mLayoutManager: LinearLayoutManager? = null
    lateinit var bookItemLink: BookItemLink
    private var bookmark: Bookmark? = null
    private var isExpanded = false
    private var dataManager: DataManager? = null
    var noResultsTextView: TextView? = null
    /**
     * Row that onScrolled steps toward; -1 means there is no pending target.
     */
    private var scrollToIndex: Int = -1
    /**
     * Stays false until the delayed runnable in initView runs, so onScrolled ignores scroll events
     * raised by the first layout of a new adapter.
     */
    private var isRecyclerViewInited: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.book_page_layout, null)
        mRecyclerView = view.findViewById(R.id.recyclerView)
        noResultsTextView = view.findViewById(R.id.noResultsTextView)
        // Kept in a field so the top button and onPause can reach the layout manager directly.
        mLayoutManager = LinearLayoutManager(controller)
        mRecyclerView!!.layoutManager = mLayoutManager
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        isRecyclerViewInited = false
        dataManager = controller.dataManager
        // A pending bookmark wins, then navigation data, and otherwise the fragment waits for a
        // selection from the shared view model. The controller's bookmark and navigationData are
        // cleared after use, so each applies only once.
        if (controller.bookmark != null) {
            bookmark = controller.bookmark
            val themeIndex = bookmark!!.themeIndex
            val title = resources.getStringArray(R.array.content)[themeIndex]
            // The bookmark's first visible position becomes the scroll target, so the list returns
            // to that row.
            bookItemLink = BookItemLink(title, themeIndex, null, bookmark!!.firstVisibleItemPosition)
            initView()
            controller.bookmark = null
        } else {
            if (controller.navigationData == null) {
                val model: BookSectionLinkSharedViewModel =
                    ViewModelProviders.of(controller).get(BookSectionLinkSharedViewModel::class.java)
                // The observer is bound to the view lifecycle, and every new selection runs
                // initView again, which rebuilds the adapter.
                model.selected.observe(viewLifecycleOwner, Observer<BookItemLink> { bookItemLink ->
                    this@BookPageFragment.bookItemLink = bookItemLink!!
                    initView()
                })
            } else {
                bookItemLink = createBookItemLink(controller.navigationData!!.data)
                initView()
                controller.navigationData = null
            }
        }
    }

    private fun initView() {
        scrollToIndex = bookItemLink.scrollToIndex
        updateComponents()
        addListeners()
        // The 250 ms delay lets the new adapter lay out before any scrolling. With a target, a 10
        // px scrollBy raises onScrolled and starts the stepping loop; without one, the list goes
        // to the top.
        mRecyclerView?.postDelayed(Runnable {
            isRecyclerViewInited = true
            if (scrollToIndex > -1) {
                view?.findViewById<RecyclerView>(R.id.recyclerView)?.scrollBy(0, 10)
            } else {
                view?.findViewById<RecyclerView>(R.id.recyclerView)?.scrollToPosition(0)
            }
        }, 250)
    }

    /**
     * Searches only chapters 0 and 1 for the first item whose content starts with data, ignoring
     * case, either bare or after a bold, coloured font tag. For example, data "rule" matching the
     * fourth item of chapter 1 gives BookItemLink(content[1], 1, item, 3). With no match it falls
     * back to chapter 0 with no target (-1).
     */
    fun createBookItemLink(data: String): BookItemLink {
        val content = resources.getStringArray(R.array.content)
        for (i in 0..1) {
            getDataForPage(i).forEachIndexed { index, item ->
                if (item.content.startsWith(data, true) || item.content.startsWith(
                        "<b><font color=#FF4081>" + data,
                        true
                    )
                ) return BookItemLink(content[i], i, item, index)
            }
        }
        return BookItemLink(content[0], 0, null, -1)
    }

    private fun addListeners() {
        view!!.findViewById<FloatingActionButton>(R.id.topButton).setOnClickListener {
            mLayoutManager!!.scrollToPositionWithOffset(0, 0)
        }
        view!!.findViewById<FloatingActionButton>(R.id.zoomInImageView).setOnClickListener {
            // Font scale moves in steps of 0.1 and is clamped to the range 0.5 to 2.0; for
            // example, 1.95 + 0.1 = 2.05 becomes 2.0. updateFontSize then rebinds every row.
            controller.settings.fontScale += 0.1f
            controller.settings.fontScale = Math.min(controller.settings.fontScale, 2.0f)
            updateFontSize()
        }
        view!!.findViewById<FloatingActionButton>(R.id.zoomOutImageView).setOnClickListener {
            controller.settings.fontScale -= 0.1f
            controller.settings.fontScale = Math.max(controller.settings.fontScale, 0.5f)
            updateFontSize()
        }
        view!!.findViewById<FloatingActionButton>(R.id.closeOpenButton).setOnClickListener {
            isExpanded = !isExpanded
            updateFabComponents()
        }
        // Each new selection calls this again, so the previous selection's listener is removed.
        view!!.findViewById<RecyclerView>(R.id.recyclerView).clearOnScrollListeners()
        view!!.findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Each time scrolling comes to rest, a counter in shared preferences is read and
                // written back plus one, with the write applied asynchronously.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val scrollCount: Int = controller.sharedPreferences.getInt(MainActivity.KEY_SCROLL_COUNT_IN_PDD_SECTION, 0)
                    controller.sharedPreferences.edit().putInt(
                        MainActivity.KEY_SCROLL_COUNT_IN_PDD_SECTION,
                        scrollCount + 1
                    ).apply()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (!isRecyclerViewInited) return
                // Each scrollBy triggers another onScrolled, so this steps 10 px per event until
                // the first visible row equals scrollToIndex, or the list can go no further down.
                // Then the target is reset to -1 and stepping stops.
                if (scrollToIndex > -1) {
                    val llm = recyclerView.layoutManager as LinearLayoutManager
                    val firstVisibleItem = llm.findFirstVisibleItemPosition()

                    if (firstVisibleItem < scrollToIndex && recyclerView.canScrollVertically(1)) {
                        recyclerView.scrollBy(0, 10)
                    } else if (firstVisibleItem > scrollToIndex) {
                        recyclerView.scrollBy(0, -10)
                    } else {
                        scrollToIndex = -1
                    }
                }
            }
        })

        // Prev and next publish a link to the adjacent chapter through the shared view model and
        // request the book page state; the observer set in onActivityCreated then rebuilds the
        // list. updateComponents enables these buttons only when the neighbouring index is in
        // range.
        view!!.findViewById<TextView>(R.id.prevTextView).setOnClickListener {
            val index = bookItemLink.themeIndex - 1
            val title = resources.getStringArray(R.array.content)[index]
            val bookItemLink = BookItemLink(title, index, null, -1)
            val model: BookSectionLinkSharedViewModel =
                ViewModelProviders.of(controller).get(BookSectionLinkSharedViewModel::class.java)
            model.select(bookItemLink)
            controller.setState(ViewStateEnum.BOOK_PAGE)
        }
        view!!.findViewById<TextView>(R.id.nextTextView).setOnClickListener {
            val index = bookItemLink.themeIndex + 1
            val title = resources.getStringArray(R.array.content)[index]
            val bookItemLink = BookItemLink(title, index, null, -1)
            val model: BookSectionLinkSharedViewModel =
                ViewModelProviders.of(controller).get(BookSectionLinkSharedViewModel::class.java)
            model.select(bookItemLink)
            controller.setState(ViewStateEnum.BOOK_PAGE)
        }
    }

    private fun updateFontSize() {
        mAdapter?.notifyDataSetChanged()
    }

    private fun updateFabComponents() {
        // The menu button toggles between the close and menu icons and shows or hides the three
        // secondary buttons together.
        view!!.findViewById<FloatingActionButton>(R.id.closeOpenButton).setImageResource(if (isExpanded) R.drawable.ic_close else R.drawable.ic_menu)
        if (isExpanded) {
            view!!.findViewById<FloatingActionButton>(R.id.topButton).show()
            view!!.findViewById<FloatingActionButton>(R.id.zoomInImageView).show()
            view!!.findViewById<FloatingActionButton>(R.id.zoomOutImageView).show()
        } else {
            view!!.findViewById<FloatingActionButton>(R.id.topButton).hide()
            view!!.findViewById<FloatingActionButton>(R.id.zoomInImageView).hide()
            view!!.findViewById<FloatingActionButton>(R.id.zoomOutImageView).hide()
        }
    }

    private fun getDataForPage(themeIndex: Int): ArrayList<BookItem> {
        return controller.dataManager.getBookPageData(themeIndex)
    }

    private fun updateComponents() {
        view?.findViewById<TextView>(R.id.prevTextView)?.run {
            // Prev is enabled from chapter index 1 upward. Next is enabled below
            // unlockedChapterCount - 1, so with 5 unlocked chapters it works up to index 3.
            isEnabled = bookItemLink.themeIndex > 0
        }
        view?.findViewById<TextView>(R.id.nextTextView)?.run {
            isEnabled = bookItemLink.themeIndex < controller.unlockedChapterCount - 1
        }

        // A fresh adapter replaces the old one and starts from the full chapter list.
        data = getDataForPage()
        mAdapter = BookPageRecyclerViewAdapter(data, controller)
        mRecyclerView!!.adapter = mAdapter
        updateFabComponents()
    }

    fun getDataForPage(): ArrayList<BookItem> {
        return getDataForPage(bookItemLink.themeIndex)
    }

    /**
     * The layout manager's scroll state is stored under a fixed key so that loadFromBundle can
     * restore it.
     */
    override fun saveToBundle(bundle: Bundle) {
        val listState = mRecyclerView!!.layoutManager?.onSaveInstanceState()
        bundle.putParcelable(CAR_DRIVING_PAGE_SCROLL_POSITION, listState)
    }

    /**
     * A missing bundle is ignored, and any error during restore is swallowed, leaving the current
     * scroll position as it is.
     */
    override fun loadFromBundle(toLoad: Bundle?) {
        if (toLoad != null) {
            try {
                val listState: Parcelable? =
                    toLoad.getParcelable(CAR_DRIVING_PAGE_SCROLL_POSITION)
                mRecyclerView!!.layoutManager?.onRestoreInstanceState(listState)
            } catch (e: Exception) {
            }
        }
    }

    override val screenTitle: String get() {
        // Returns an empty title until a link has been set, for example while the fragment is
        // still waiting for the view model.
        return if (::bookItemLink.isInitialized) bookItemLink.theme.toUpperCase() else ""
    }

    override fun onProStatusChanged(newStatus: Boolean) {}

    /**
     * Saves the first visible row as a bookmark, at its position in the full chapter list even while
     * a search filter is shown. With no visible row the position is -1, indexing throws, and no
     * bookmark is written.
     */
    override fun onPause() {
        try {
            if (::data.isInitialized) {
                val firstVisibleItemPosition = mLayoutManager?.findFirstVisibleItemPosition()!!
                val bookItem = mAdapter!!.getItem(firstVisibleItemPosition)
                val themeIndex: Int = bookItemLink.themeIndex
                bookmark = Bookmark(bookItem, data.indexOf(bookItem), themeIndex)
                FileManager.saveObject(controller, "BOOKMARK", bookmark!!)
            }
        } catch (e: Exception) {
        }
        super.onPause()
    }

    override fun onClose(): Boolean {
        // Closing the search view runs an empty search, which restores the full list.
        search("")
        return false
    }

    override fun onQueryTextChange(newText: String): Boolean {
        // Typing only reacts once the text becomes empty; non-empty queries are filtered only on
        // submit.
        if (newText.length == 0) {
            search(newText)
        }
        return true
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        search(query)
        return true
    }

    private fun search(query: String) {
        // The trimmed query is stored on the adapter before the thread starts, so that SearchTask
        // can compare against it and drop stale results.
        val query = query.trim()
        val task = SearchTask(query)
        mAdapter?.setSearchQuery(query)
        Thread(task).start()
    }

    companion object {
        const val CAR_DRIVING_PAGE_SCROLL_POSITION = "CAR_DRIVING_PAGE_SCROLL_POSITION"
    }

    inner class SearchTask(private val query: String) : Runnable {
        override fun run() {
            var resultList = ArrayList<BookItem>()
            // An empty query reuses the data list itself. Otherwise an item matches when its title
            // or content contains the query, ignoring case.
            if (query.isEmpty()) {
                resultList = data
            } else {
                for (item in data) {
                    val containsTitle = item.title.contains(query, true)
                    val containsContent = item.content.contains(query, true)

                    if (containsTitle || containsContent) {
                        resultList.add(item)
                    }
                }
            }

            // Adapter and visibility changes must happen on the UI thread. An empty result hides
            // the list and shows the no-results text. Results of a query that has since been
            // replaced are dropped.
            controller.runOnUiThread {
                mAdapter?.takeIf { it.sQuery == query }?.run {
                    setData(resultList)
                    notifyDataSetChanged()
                    if (resultList.isEmpty()) {
                        mRecyclerView?.visibility = View.GONE
                        noResultsTextView?.visibility = View.VISIBLE
                    } else {
                        mRecyclerView?.visibility = View.VISIBLE
                        noResultsTextView?.visibility = View.GONE
                    }
                }
            }
        }
    }
}
