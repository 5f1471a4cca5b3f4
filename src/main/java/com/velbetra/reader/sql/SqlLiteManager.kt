/*
 * Copies the bundled database out of assets once, opens it read-only and serves chapter rows.
 * setupDatabase must run before chapterList or getChapterData, because both read the lateinit
 * database, which throws until it is assigned. chapterList builds the chapter tree without PDFs;
 * getChapterData fetches one chapter's PDF blob on demand.
 */
package com.velbetra.reader.sql

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.velbetra.reader.model.Chapter
import java.io.File

/**
 * Reads the book from the database bundled in assets, copied to the app's databases on first run.
 */
class SqlLiteManager(private val context: Context) {

    private lateinit var database: SQLiteDatabase

    fun setupDatabase() {
        val file: File = context.getDatabasePath(DATABASE_NAME)
        // The copy is made only when the file is absent, so an existing copy is kept as it is.
        if (!file.exists()) {
            file.parentFile?.mkdirs()
            context.assets.open(DATABASE_NAME).use { input ->
                file.outputStream().use { input.copyTo(it) }
            }
        }
        database = SQLiteDatabase.openDatabase(file.path, null,
                SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS)
    }

    /**
     * Top-level chapters in book order, each with its sub-chapters; PDFs are not loaded here.
     */
    val chapterList: MutableList<Chapter>
        get() {
            val result = ArrayList<Chapter>()
            database.rawQuery("SELECT id, parent_id, title, start_page FROM chapters ORDER BY id", null).use {
                while (it.moveToNext()) {
                    val parentId = it.getInt(1)
                    // A row whose parent is already in the top-level list becomes that parent's
                    // sub-chapter and copies its index. Any other row becomes top-level, with an
                    // index equal to the number of top-level chapters before it. For example, ids
                    // 1, 2, 3 (parent 2), 4 get indexes 0, 1, 1, 2.
                    val parent = result.firstOrNull { chapter -> chapter.id == parentId }
                    val chapter = Chapter(it.getInt(0), it.getString(2), parent?.index ?: result.size, parentId, it.getInt(3))
                    if (parent == null) result.add(chapter) else parent.subChapters.add(chapter)
                }
            }
            return result
        }

    fun getChapterData(chapter: Chapter): ByteArray? {
        database.rawQuery("SELECT pdf FROM chapters WHERE id = ?", arrayOf(chapter.id.toString())).use {
            // Null when no row has that id.
            return if (it.moveToFirst()) it.getBlob(0) else null
        }
    }

    companion object {
        const val DATABASE_NAME = "book.db"
    }
}
