/*
 * Loads the book from JSON assets into memory, one list of BookItem per page index. loadData must
 * run first. It fills indices 0 through BOOK_PAGES_COUNT - 1, choosing the ua or ru folder from
 * MainActivity. getBookPageData then reads from that map. Each JSON entry gives an id, a title and
 * the asset path of its content, and that content file is read in full.
 */
package com.velbetra.reader.model

import com.velbetra.reader.MainActivity
import com.velbetra.reader.model.book.BookItem
import org.json.JSONArray

class DataManager {

    private val book = HashMap<Int, ArrayList<BookItem>>()

    fun loadData(controller: MainActivity) {
        // Every page, and every content file it lists, is read at once. This makes loadData cost
        // grow with the whole book.
        for (i in 0 until BOOK_PAGES_COUNT) {
            book[i] = loadBookPageData(i, controller)
        }
    }

    fun loadTest(controller: MainActivity): ArrayList<BookItem> {
        // This reads a fixed path directly under ua, not the per-page folder layout that
        // loadBookPageData builds.
        val jsonString = controller.assets.open("ua/page0.json").bufferedReader().use {
            it.readText()
        }
        val dataObject = JSONArray(jsonString)
        val length = dataObject.length()
        val resultData = ArrayList<BookItem>()
        for (i in 0 until length) {
            val item = dataObject.getJSONObject(i)
            val id = item.getInt("id")
            val title = item.getString("title")
            val contentPath = item.getString("content")

            val contentString = controller.assets.open(contentPath).bufferedReader().use {
                it.readText()
            }
            val bookItem = BookItem(id, title, contentString)
            resultData.add(bookItem)
        }
        return resultData

    }

    private fun loadBookPageData(themeIndex: Int, controller: MainActivity): ArrayList<BookItem> {
        val bookPageName = "page$themeIndex"
        // For index 3 and a Ukrainian locale, this gives "ua/page3/page3.json".
        val path = "${if (controller.isUA()) "ua" else "ru"}/$bookPageName/$bookPageName.json"
        return loadBookPageData(path, controller)
    }

    private fun loadBookPageData(fileName: String, controller: MainActivity): ArrayList<BookItem> {
        val jsonString = controller.assets.open(fileName).bufferedReader().use {
            it.readText()
        }
        val dataObject = JSONArray(jsonString)
        val length = dataObject.length()
        val resultData = ArrayList<BookItem>()
        for (i in 0 until length) {
            val item = dataObject.getJSONObject(i)
            val id = item.getInt("id")
            val title = item.getString("title")
            // Content paths are full asset paths taken as they are, not relative to the page's
            // JSON file.
            val contentPath = item.getString("content")

            val contentString = controller.assets.open(contentPath).bufferedReader().use {
                it.readText()
            }
            val bookItem = BookItem(id, title, contentString)
            resultData.add(bookItem)
        }
        return resultData
    }

    fun getBookPageData(themeIndex: Int): ArrayList<BookItem> {
        // This throws if loadData has not run or the index is outside the loaded range.
        return book[themeIndex]!!
    }

    companion object {
        /**
         * Only this class can change the count, and the count sets how many pages loadData fills.
         */
        var BOOK_PAGES_COUNT = 29
            private set
    }
}
