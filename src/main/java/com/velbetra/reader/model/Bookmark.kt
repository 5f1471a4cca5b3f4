/*
 * A Serializable holder of an item, a first visible position and a theme index.
 */
package com.velbetra.reader.model

import java.io.Serializable

class Bookmark(private var item: Any, var firstVisibleItemPosition: Int, var themeIndex: Int) : Serializable
