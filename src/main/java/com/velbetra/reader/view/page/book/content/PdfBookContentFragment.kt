/*
 * Builds the contents list of the book with Groupie and keeps its view and adapter for the life of
 * the fragment. On the first onActivityCreated, createData turns the activity's chapters into flat
 * rows and collapsible groups, and these are put into the adapter. Later calls and pro status
 * changes only call notifyDataSetChanged, so each row binds again and reads the current unlocked
 * chapter count.
 */
package com.velbetra.reader.view.page.book.content

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velbetra.reader.R
import com.velbetra.reader.view.base.ProStatusObserverFragment
import com.xwray.groupie.ExpandableGroup
import com.xwray.groupie.Group
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder

class PdfBookContentFragment : ProStatusObserverFragment() {

    lateinit var data: List<Group>

    private lateinit var mLayoutManager: LinearLayoutManager

    private var viewObject: View? = null
    private val mAdapter: GroupAdapter<GroupieViewHolder> = GroupAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, toLoad: Bundle?): View? {
        // The inflated view is cached, so later onCreateView calls return the same view with its
        // list and scroll state.
        if (viewObject == null) {
            viewObject = inflater.inflate(R.layout.book_content_layout, null)
        }
        return viewObject
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The list is built only once, because data is initialised only here.
        if (!::data.isInitialized) {
            mLayoutManager = LinearLayoutManager(controller)
            requireView().findViewById<RecyclerView>(R.id.recyclerView)
                .layoutManager = mLayoutManager
            data = createData()
            data.forEach(mAdapter::add)
            requireView().findViewById<RecyclerView>(R.id.recyclerView)
                .adapter = mAdapter
        }
        // Runs on every call, so rows are bound again with the current lock state.
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Chapters with a parent are skipped at the top level, because they are added through their
     * parent's subChapters. Only one level is nested, since each sub-chapter becomes a ChildItem
     * even when it has children of its own.
     */
    fun createData(): List<Group> {
        val result = mutableListOf<Group>()

        // lets divide chapter content to hierarchy
        for (chapter in controller.bookContent) {
            if (chapter.isHasParent) continue
            if (chapter.isHasChild) {
                val expandableGroup = ExpandableGroup(ExpandableHeaderItem(chapter, controller))
                for (sub in chapter.subChapters) {
                    expandableGroup.add(ChildItem(sub, controller))
                }
                result.add(expandableGroup)
            } else {
                result.add(ChildItem(chapter, controller))
            }
        }

        return result
    }

    override fun onProStatusChanged(newStatus: Boolean) {
        // Binding again updates the dimming and the tap actions that depend on the unlocked
        // chapter count.
        mAdapter.notifyDataSetChanged()
    }
}
