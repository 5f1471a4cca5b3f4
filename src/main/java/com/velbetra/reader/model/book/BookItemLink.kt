/*
 * Search result that points to a book item, its theme and a scroll position.
 */
package com.velbetra.reader.model.book

import com.velbetra.reader.model.SearchResult

class BookItemLink(
    var theme: String,
    var themeIndex: Int,
    var item: BookItem?,
    var scrollToIndex: Int
) : SearchResult
