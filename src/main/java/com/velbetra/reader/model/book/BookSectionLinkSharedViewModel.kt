/*
 * Holds the last selected book item link as LiveData, so every observer sharing this view model
 * receives each selection.
 */
package com.velbetra.reader.model.book

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class BookSectionLinkSharedViewModel : ViewModel() {

    private val _selected = MutableLiveData<BookItemLink>()
    val selected: LiveData<BookItemLink>
        get() = _selected

    fun select(item: BookItemLink) {
        _selected.value = item
    }
}
