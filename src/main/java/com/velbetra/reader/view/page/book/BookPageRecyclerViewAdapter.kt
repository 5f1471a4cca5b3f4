/*
 * Binds each book item to one page row that shows its title and its HTML content in a WebView.
 * onBindViewHolder styles the title from the activity's font scale and theme, gets the decorated
 * HTML from a BookItemController, hides the WebView behind a progress bar, and loads the HTML.
 * Once the page finishes loading, the current search query is run against it. setData and
 * setSearchQuery replace the list and query that later binds read.
 */
package com.velbetra.reader.view.page.book

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.velbetra.reader.MainActivity
import com.velbetra.reader.R
import com.velbetra.reader.controller.BookItemController
import com.velbetra.reader.model.book.BookItem

import java.util.ArrayList

class BookPageRecyclerViewAdapter(
    private var data: ArrayList<BookItem>,
    private val controller: MainActivity
) : RecyclerView.Adapter<BookPageRecyclerViewAdapter.ViewHolder>() {

    /**
     * Read when each page finishes loading, not when it is bound, so a query set after binding
     * still applies to pages that finish loading later.
     */
    var sQuery : String = ""

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var titleTextView: TextView
        var contentWebView: WebView
        var progressBar: ProgressBar

        init {
            titleTextView = view.findViewById(R.id.titleTextView)
            contentWebView = view.findViewById(R.id.contentWebView)
            progressBar = view.findViewById(R.id.progressBar)
            // JavaScript is switched on once per holder, and each bind after that relies on it.
            contentWebView.settings.javaScriptEnabled = true
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookPageRecyclerViewAdapter.ViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.book_page_item_layout, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: BookPageRecyclerViewAdapter.ViewHolder, position: Int) {
        val currentItem = data[position]
        if (currentItem != null) {
            holder.titleTextView.text = currentItem.title

            // The title size scales from an 18sp base, so a font scale of 1.5 gives 27sp.
            val fontScaleModifier = controller.settings.fontScale
            holder.titleTextView.textSize = 18f * fontScaleModifier

            // The title colour is chosen from the theme on every bind, because a recycled holder
            // may still have the colour from the other theme.
            if (controller.isWhiteTheme) {
                holder.titleTextView.setTextColor(
                    ContextCompat.getColor(
                        controller,
                        R.color.dark
                    )
                )
            } else {
                holder.titleTextView.setTextColor(
                    ContextCompat.getColor(
                        controller,
                        R.color.white
                    )
                )
            }

            // The HTML is built from the same query that onPageFinished searches for, so it can
            // match what is searched.
            val bookItemController = BookItemController(currentItem)
            val htmlString =
                bookItemController.getDecoratedContent(controller, sQuery)
            // The spinner stays up and the WebView stays hidden until onPageFinished swaps them.
            holder.progressBar.visibility = View.VISIBLE
            holder.contentWebView.visibility = View.GONE

            // Show the content only once the page has finished loading
            holder.contentWebView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    holder.progressBar.visibility = View.GONE
                    holder.contentWebView.visibility = View.VISIBLE
                    // The query is found in the page only once it has loaded.
                    if (sQuery.isNotEmpty()) {
                        holder.contentWebView.findAllAsync(sQuery)
                    } else {
                        holder.contentWebView.findAllAsync("")
                    }
                }
            }
            // The HTML is passed in as a string with a null base and history URL, so the page is
            // not loaded from a URL.
            holder.contentWebView.loadDataWithBaseURL(
                null,
                htmlString,
                "text/html; charset=utf-8",
                "UTF-8",
                null
            )
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    fun getItem(position: Int): BookItem = data[position]

    /**
     * Only the list reference is swapped, and getItemCount and getItem read from the new list.
     */
    fun setData(data: ArrayList<BookItem>) {
        this.data = data
    }

    fun setSearchQuery(searchQuery: String) {
        this.sQuery = searchQuery
    }
}
