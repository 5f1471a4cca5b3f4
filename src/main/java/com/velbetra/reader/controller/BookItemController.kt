/*
 * Gives out a book item's text; getDecoratedContent returns the stored content as it is.
 */
package com.velbetra.reader.controller

import com.velbetra.reader.MainActivity
import com.velbetra.reader.model.book.BookItem

class BookItemController(private val bookItem: BookItem) {

    fun getDecoratedContent(controller: MainActivity, sQuery: String): String {
        return bookItem.content
    }
}
