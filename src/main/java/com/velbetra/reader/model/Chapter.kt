package com.velbetra.reader.model

/**
 * A chapter of the PDF book. Top-level chapters hold their sub-chapters; a sub-chapter carries its
 * parent's index and has no PDF of its own, it is shown from the parent's PDF at startPage.
 */
class Chapter(val id: Int, val title: String, val index: Int, val parentId: Int, val startPage: Int) {

    val subChapters = ArrayList<Chapter>()

    /**
     * Null until the PDF is read from the database.
     */
    var pdfData: ByteArray? = null

    val isHasParent: Boolean
        get() = parentId != 0

    val isHasChild: Boolean
        get() = subChapters.isNotEmpty()

    val isHasPdfData: Boolean
        get() = !isHasParent
}
