/*
 * Binds book content links to list rows. Each row shows its 1-based number and its theme. Rows
 * whose position is below the controller's unlocked chapter count are drawn at full color and open
 * when tapped. The other rows are dimmed, and tapping them shows the pro account dialog instead.
 * Opening a row first stores the link in an activity-scoped shared view model and then switches
 * the activity to the configured view state, so the next screen can read the selection. The data
 * list and the search query can be replaced from outside.
 */
package com.velbetra.reader.view.page.book

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.velbetra.reader.MainActivity
import com.velbetra.reader.R
import com.velbetra.reader.model.book.BookItemLink
import com.velbetra.reader.model.book.BookSectionLinkSharedViewModel
import com.velbetra.reader.viewstate.ViewStateEnum

class BookContentRecyclerViewAdapter(private var data: ArrayList<BookItemLink>, private val controller: MainActivity, private val onClickViewState: ViewStateEnum) : RecyclerView.Adapter<BookContentRecyclerViewAdapter.ViewHolder>() {

    var sQuery = ""

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookContentRecyclerViewAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.book_content_row_layout, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: BookContentRecyclerViewAdapter.ViewHolder, index: Int) {
        val currentItem = data[index]
        // themeIndex counts from zero, so themeIndex 0 is displayed as "1.".
        holder.indexTextView.text = "${currentItem.themeIndex + 1}."
        holder.themeTextView.text = currentItem.theme

        // Compared with the adapter position, not themeIndex; an unlocked count of 3 unlocks
        // positions 0, 1 and 2.
        val unlocked = (index < controller.unlockedChapterCount)
        if (unlocked) {
            // Holders are recycled, so visibility is set explicitly in every branch. A link with
            // no item shows only its number and theme.
            if (currentItem.item == null) {
                holder.contentContainer.visibility = View.GONE
                holder.separatorView.visibility = View.GONE
            } else {
                holder.contentContainer.visibility = View.VISIBLE
                holder.separatorView.visibility = View.VISIBLE
                // Separator color follows the theme: a dimmed dark on the white theme and a
                // semi-transparent white otherwise.
                holder.separatorView.setBackgroundResource(if (controller.isWhiteTheme) R.color.dark_alpha else R.color.white_semi_alpha)
                currentItem.item?.let { item ->
                    holder.titleTextView.text = item.title
                    holder.mainContainer.setOnClickListener {
                        // The view model is scoped to the activity, so any fragment of the same
                        // activity gets this instance. The selection is made before the state
                        // switch so the next screen already finds it.
                        val viewModel = ViewModelProviders.of(controller).get(BookSectionLinkSharedViewModel::class.java)
                        viewModel.select(currentItem)
                        controller.setState(onClickViewState)
                    }
                }
            }

            val color = ContextCompat.getColor(controller, if (controller.isWhiteTheme) R.color.dark else R.color.white)
            holder.indexTextView.setTextColor(color)
            holder.themeTextView.setTextColor(color)
        } else {
            holder.contentContainer.visibility = View.GONE
            holder.separatorView.visibility = View.GONE

            // Locked rows use the alpha variants of the theme colors to look dimmed.
            val color = ContextCompat.getColor(controller, if (controller.isWhiteTheme) R.color.dark_alpha else R.color.white_semi_alpha)
            holder.indexTextView.setTextColor(color)
            holder.themeTextView.setTextColor(color)
        }

        // Set on every bind, so the listener captures this bind's item and lock state rather than
        // those of a row the holder showed earlier.
        holder.itemView.setOnClickListener {
            if (unlocked) {
                val viewModel = ViewModelProviders.of(controller).get(BookSectionLinkSharedViewModel::class.java)
                viewModel.select(currentItem)
                controller.setState(onClickViewState)
            } else {
                controller.showProAccountDialog()
            }
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    fun setData(data: ArrayList<BookItemLink>) {
        // The list is swapped without any notify call, so the caller has to notify the adapter
        // before the RecyclerView shows the new rows.
        this.data = data
    }

    fun setSearchQuery(searchQuery: String) {
        sQuery = searchQuery
    }

    /**
     * Every child view is looked up once, when the holder is created, so binding does not search
     * the view tree on each call.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var themeTextView: TextView = view.findViewById(R.id.themeTextView)
        var indexTextView: TextView = view.findViewById(R.id.indexTextView)
        var titleTextView: TextView = view.findViewById(R.id.titleTextView)
        var contentWebView: WebView = view.findViewById(R.id.contentWebView)
        var contentContainer: LinearLayout = view.findViewById(R.id.contentContainer)
        var separatorView: View = view.findViewById(R.id.separatorView)
        var mainContainer: View = view.findViewById(R.id.mainContainer)
    }
}
