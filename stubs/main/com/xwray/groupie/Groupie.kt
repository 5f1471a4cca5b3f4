/* Stand-in for Groupie (com.xwray:groupie), which no registry here serves: only the members the app uses. */
package com.xwray.groupie

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/** A part of the list: one item, or a group of items. */
interface Group {
    fun getItemCount(): Int
    fun getItem(position: Int): Item<*>
    fun setAdapter(adapter: RecyclerView.Adapter<*>) {}
}

open class GroupieViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
    val root: View
        get() = itemView
}

/** One row: inflates its layout and binds into its view holder. */
abstract class Item<VH : GroupieViewHolder> : Group {
    abstract fun getLayout(): Int
    abstract fun bind(viewHolder: VH, position: Int)
    abstract fun createViewHolder(itemView: View): VH

    override fun getItemCount() = 1
    override fun getItem(position: Int): Item<*> = this
}

interface ExpandableItem {
    fun setExpandableGroup(onToggleListener: ExpandableGroup)
}

/** A header followed by its children, which show only while the group is expanded. */
class ExpandableGroup(private val parent: Group) : Group {
    private val children = ArrayList<Group>()
    private var adapter: RecyclerView.Adapter<*>? = null

    var isExpanded = false
        private set

    init {
        (parent as ExpandableItem).setExpandableGroup(this)
    }

    fun add(group: Group) {
        children.add(group)
    }

    fun onToggleExpanded() {
        isExpanded = !isExpanded
        adapter?.notifyDataSetChanged()
    }

    override fun setAdapter(adapter: RecyclerView.Adapter<*>) {
        this.adapter = adapter
    }

    private fun visibleGroups() = if (isExpanded) listOf(parent) + children else listOf(parent)

    override fun getItemCount() = visibleGroups().sumOf { it.getItemCount() }

    override fun getItem(position: Int): Item<*> = itemAt(visibleGroups(), position)
}

internal fun itemAt(groups: List<Group>, position: Int): Item<*> {
    var offset = position
    for (group in groups) {
        if (offset < group.getItemCount()) return group.getItem(offset)
        offset -= group.getItemCount()
    }
    throw IndexOutOfBoundsException("position $position")
}

/** A RecyclerView adapter over a list of groups; the view type of a row is its item's layout. */
class GroupAdapter<VH : GroupieViewHolder> : RecyclerView.Adapter<VH>() {
    private val groups = ArrayList<Group>()

    fun add(group: Group) {
        group.setAdapter(this)
        groups.add(group)
        notifyDataSetChanged()
    }

    fun getItem(position: Int): Item<*> = itemAt(groups, position)

    override fun getItemCount() = groups.sumOf { it.getItemCount() }

    /** RecyclerView asks for a row's view type just before it creates a holder for that row. */
    private var itemForViewType: Item<*>? = null

    override fun getItemViewType(position: Int) = getItem(position).also { itemForViewType = it }.getLayout()

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return itemForViewType!!.createViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false)) as VH
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: VH, position: Int) {
        (getItem(position) as Item<VH>).bind(holder, position)
    }
}
