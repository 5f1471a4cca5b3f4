/*
 * Shows one chapter as a row in the contents list, with its title and an indent when the chapter
 * has a parent. A chapter is unlocked when its index is lower than the activity's unlocked chapter
 * count. A tap on an unlocked row selects the chapter in the shared view model and opens the book
 * page. A tap on a locked row opens the pro account dialog, and locked rows are dimmed.
 */
package com.velbetra.reader.view.page.book.content

import android.view.View

import androidx.lifecycle.ViewModelProviders

import com.velbetra.reader.MainActivity
import com.velbetra.reader.R
import com.velbetra.reader.model.Chapter
import com.velbetra.reader.model.book.ChapterSharedViewModel
import com.velbetra.reader.viewstate.ViewStateEnum
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import com.xwray.groupie.kotlinandroidextensions.Item

import kotlinx.android.synthetic.main.item_list_child.view.*

open class ChildItem (private val chapter: Chapter, val controller: MainActivity) : Item() {

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        // With an unlocked count of 3, indices 0 to 2 are unlocked and index 3 is locked. The
        // result is fixed when the row is bound, so the row must be bound again after the count
        // changes.
        val isUnlocked = chapter.index < controller.unlockedChapterCount
        viewHolder.root.chapterTextView.text = chapter.title
        viewHolder.root.paddingView.visibility = if (!chapter.isHasParent) View.GONE else View.VISIBLE
        viewHolder.root.setOnClickListener {
            if (isUnlocked) {
                // The chapter is selected before the state change, so the book page sees it when
                // it opens.
                ViewModelProviders.of(controller).get(ChapterSharedViewModel::class.java).select(chapter)
                controller.setState(ViewStateEnum.BOOK_PAGE)
            } else {
                controller.showProAccountDialog()
            }
        }
        viewHolder.root.chapterTextView.alpha = if (isUnlocked) 1f else 0.5f
    }

    override fun getLayout() = R.layout.item_list_child
}
