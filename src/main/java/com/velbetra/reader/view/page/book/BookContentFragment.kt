/*
 * Base for screens that list a book's contents in a RecyclerView. Subclasses supply the title
 * array, the bundle key for scroll state and the view state to open when a row is tapped. The
 * inflated view is cached, so coming back to the fragment reuses the same view. Setup of the
 * layout manager, data and adapter runs once per instance, guarded by whether data is initialized,
 * and later passes only refresh the adapter. Scroll position is saved and restored through the
 * layout manager's own saved state, stored under the subclass's key.
 */
package com.velbetra.reader.view.page.book

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velbetra.reader.R
import com.velbetra.reader.model.DataManager
import com.velbetra.reader.model.book.BookItemLink
import com.velbetra.reader.view.base.SearchFragment
import com.velbetra.reader.viewstate.ViewStateEnum

abstract class BookContentFragment : SearchFragment() {

    protected lateinit var dataManager: DataManager
    /**
     * One link per entry of content, built once by createData.
     */
    lateinit var data: ArrayList<BookItemLink>
    private lateinit var mLayoutManager: LinearLayoutManager
    /**
     * Null until the first onActivityCreated has run setup.
     */
    var mAdapter: BookContentRecyclerViewAdapter? = null
        protected set
    // The inflated layout is kept and reused when the view is created again
    private var viewObject: View? = null

    protected abstract val scrollPositionKey: String
    protected abstract val content: Array<String>
    protected abstract fun getOnClickViewState(): ViewStateEnum

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, toLoad: Bundle?): View? {
        // Inflated without a parent so that the same view can be returned on later calls.
        if (viewObject == null) {
            viewObject = inflater.inflate(R.layout.book_content_layout, null)
        }
        return viewObject
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Initialized data shows that setup already ran on this instance; the cached view still
        // holds its layout manager and adapter, so they are not rebuilt.
        if (!::data.isInitialized) {
            dataManager = controller.dataManager

            mLayoutManager = LinearLayoutManager(controller)
            requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = mLayoutManager

            data = createData()

            mAdapter = BookContentRecyclerViewAdapter(data, controller, getOnClickViewState())
            requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        }
        // Runs on every pass so that rows bind again against the controller's current state.
        mAdapter?.notifyDataSetChanged()
    }

    fun createData(): ArrayList<BookItemLink> {
        val content = content

        val result = ArrayList<BookItemLink>()

        for (index in content.indices) {
            // Each title becomes one link in array order, with its position in the array passed as
            // the index.
            result.add(BookItemLink(content[index], index, null, -1))
        }

        return result
    }

    override fun saveToBundle(bundle: Bundle) {
        // When the RecyclerView or its layout manager is missing, null is stored under the key.
        val scrollState = requireView().findViewById<RecyclerView>(R.id.recyclerView)?.layoutManager?.onSaveInstanceState()
        bundle.putParcelable(scrollPositionKey, scrollState)
    }

    override fun loadFromBundle(bundle: Bundle?) {
        if (bundle != null) {
            // Any failure while restoring is swallowed, and the list keeps its current scroll
            // position.
            try {
                val scrollState = bundle.getParcelable<Parcelable>(scrollPositionKey)
                requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager?.onRestoreInstanceState(scrollState)
            } catch (ex: Exception) {
            }
        }
    }

    override fun onProStatusChanged(newStatus: Boolean) {
        // Rows read their lock state from the controller on every bind, so a full refresh redraws
        // them after the status changes.
        mAdapter?.notifyDataSetChanged()
    }
}
