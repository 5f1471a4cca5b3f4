/*
 * Shows a top-level chapter that has sub-chapters as the header of a collapsible group in the
 * contents list. A tap toggles the group and changes the arrow to match. The title is dimmed the
 * same way as a locked chapter row, but a tap never checks the lock, so any header can be
 * expanded.
 */
package com.velbetra.reader.view.page.book.content

import com.velbetra.reader.MainActivity
import com.velbetra.reader.R
import com.velbetra.reader.model.Chapter
import com.xwray.groupie.ExpandableGroup
import com.xwray.groupie.ExpandableItem
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import com.xwray.groupie.kotlinandroidextensions.Item

import kotlinx.android.synthetic.main.item_list_parent.view.*

class ExpandableHeaderItem(
    private val chapter: Chapter,
    private val controller: MainActivity) : Item(), ExpandableItem {

    // Groupie fills this in by calling setExpandableGroup when an ExpandableGroup is built with
    // this item as its header. If bind ran before that, it would throw when it reads the group.
    private lateinit var expandableGroup: ExpandableGroup

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        viewHolder.root.chapterTextView.text = chapter.title
        // The group is toggled first, so updateIndicator reads the new expanded state.
        viewHolder.itemView.setOnClickListener {
            expandableGroup.onToggleExpanded()
            updateIndicator(viewHolder)
        }
        // The arrow is set on every bind, because a recycled view may still show the arrow of
        // another header.
        updateIndicator(viewHolder)
        val isUnlocked = chapter.index < controller.unlockedChapterCount
        viewHolder.root.chapterTextView.alpha = if (isUnlocked) 1f else 0.5f
    }

    private fun updateIndicator(viewHolder: GroupieViewHolder) {
        viewHolder.root.indicator.setImageResource(
            if (expandableGroup.isExpanded) R.drawable.ic_arrow_down else R.drawable.ic_arrow_right
        )
    }

    override fun setExpandableGroup(onToggleListener: ExpandableGroup) {
        this.expandableGroup = onToggleListener
    }

    override fun getLayout() = R.layout.item_list_parent
}
