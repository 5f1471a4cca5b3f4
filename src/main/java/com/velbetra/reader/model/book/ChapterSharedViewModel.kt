/*
 * Holds the last selected chapter as LiveData; select assigns value directly, so it must be called
 * on the main thread.
 */
package com.velbetra.reader.model.book

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.velbetra.reader.model.Chapter

class ChapterSharedViewModel : ViewModel() {

    private val _selected = MutableLiveData<Chapter>()
    val selected: LiveData<Chapter>
        get() = _selected

    fun select(item: Chapter) {
        _selected.value = item
    }
}
