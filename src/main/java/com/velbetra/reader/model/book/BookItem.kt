package com.velbetra.reader.model.book

import java.io.Serializable

/**
 * This class has an id, a title and content.
 */
class BookItem(var id: Int, var title: String, var content: String) : Serializable {

    /**
     * Key names matching the three properties, one per field.
     */
    companion object {
        const val CONTENT_KEY = "content"
        const val ID_KEY = "id"
        const val TITLE_KEY = "title"
    }
}
