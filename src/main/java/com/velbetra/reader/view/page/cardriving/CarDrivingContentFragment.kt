/*
 * Searches the book's themes for a query on a background thread and shows the matching pages in
 * the list, or a no-results message when nothing matches. Submitting, clearing or closing the
 * search view all lead to search, which trims the query, records it on the adapter and starts a
 * SearchTask thread. The task checks every page of every theme and posts its results back to the
 * UI thread. The query stored on the adapter is the shared state that lets results from an older,
 * replaced query be dropped.
 */
package com.velbetra.reader.view.page.cardriving

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velbetra.reader.R
import com.velbetra.reader.model.book.BookItemLink
import com.velbetra.reader.view.page.book.BookContentFragment
import com.velbetra.reader.viewstate.ViewStateEnum

class CarDrivingContentFragment : BookContentFragment() {

    /**
     * Closing the search view restores the full list through an empty search; returning false
     * leaves the default close handling in place.
     */
    override fun onClose(): Boolean {
        search("")
        return false
    }

    // Only a cleared query triggers a search here; typed text is searched on submit
    override fun onQueryTextChange(newText: String): Boolean {
        if (newText.isEmpty()) {
            search(newText)
        }
        return true
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        search(query)
        return true
    }

    /**
     * The adapter gets the query before the thread starts, so a later search overwrites it and
     * marks this run's results as stale; for example "abc " is stored and searched as "abc".
     */
    private fun search(query: String) {
        val trimmedQuery = query.trim()
        val searchTask = SearchTask(trimmedQuery)
        mAdapter?.setSearchQuery(trimmedQuery)
        Thread(searchTask).start()
    }

    inner class SearchTask(private val query: String) : Runnable {
        override fun run() {
            var resultList = ArrayList<BookItemLink>()
            // An empty query uses data itself as the result, not a filtered copy.
            if (query.isEmpty()) {
                resultList = data
            } else {
                for (item in data) {
                    // i counts every page of the theme, matching or not, so it is the page's
                    // position in getBookPageData's list; a match on the third page gets 2.
                    var i =0
                    for (link in dataManager.getBookPageData(item.themeIndex)) {
                        // The match ignores case.
                        val contains = link.content.contains(query, true)
                        if(contains) {
                            resultList.add(BookItemLink(item.theme, item.themeIndex, link, i))
                        }
                        i++
                    }
                }
            }
            // Results of a query that has since been replaced are dropped.
            controller.runOnUiThread {
                // The comparison is with the trimmed query that search stored, so a mismatch means
                // a newer search has replaced this one.
                mAdapter?.takeIf { it.sQuery == query }?.let {
                    // The user may have left the screen while the search ran.
                    val view = view ?: return@let
                    it.setData(resultList)
                    it.notifyDataSetChanged()
                    // An empty result hides the list and shows noResultsTextView instead; any
                    // other result does the reverse.
                    if (resultList.isEmpty()) {
                        view.findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                        view.findViewById<TextView>(R.id.noResultsTextView)!!.visibility = View.VISIBLE
                    } else {
                        view.findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                        view.findViewById<TextView>(R.id.noResultsTextView)!!.visibility = View.GONE
                    }
                }
            }
        }
    }
    companion object {
        const val CAR_DRIVING_CONTENT_SCROLL_POSITION="CAR_DRIVING_CONTENT_SCROLL_POSITION"
    }

    override val scrollPositionKey = CAR_DRIVING_CONTENT_SCROLL_POSITION
    override fun getOnClickViewState(): ViewStateEnum = ViewStateEnum.BOOK_PAGE
    /**
     * The content and title are read from resources on each access.
     */
    override val content: Array<String> get() = this.resources.getStringArray(R.array.content)
    override val screenTitle: String get() = getString(R.string.main)

}
