package com.velbetra.reader.model.book

import java.io.Serializable

/**
 * The chapter that was read last and the scroll position the viewer reported for it.
 */
class PdfBookmark(val chapterId: Int, val progress: Float) : Serializable
