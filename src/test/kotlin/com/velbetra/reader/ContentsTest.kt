/*
 * Robolectric tests of the contents list built from the bundled chapters: group expansion and
 * collapse, and which chapters a free account can open. rows() and row(title) come from the shared
 * test base and follow the rows shown, so the counts change as a group expands or collapses.
 */
package com.velbetra.reader

import android.widget.ImageView
import android.widget.TextView
import com.velbetra.reader.view.page.book.PdfBookPageViewFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ContentsTest : ReaderTestBase() {

    /**
     * Titles in row order, read from each row's chapter text view.
     */
    private fun MainActivity.titles() = rows().map { it.findViewById<TextView>(R.id.chapterTextView).text.toString() }

    @Test
    fun contentsListChaptersFromDatabaseWithGroupsThatExpandAndCollapse() {
        val activity = start().get()
        assertEquals(listOf("Глава 1. Введение", "Глава 2. Основы", "Глава 3. Практика", "Глава 4. Инструменты",
                "Глава 5. Советы", "Глава 6. Заключение"), activity.titles())

        val header = activity.row("Глава 2. Основы")
        // Tapping a group header inserts its sub-chapters directly below it and turns its arrow
        // down.
        header.performClick()
        idle()
        assertEquals(listOf("Глава 1. Введение", "Глава 2. Основы", "2.1 Термины", "2.2 Примеры", "Глава 3. Практика"),
                activity.titles().take(5))
        val indicator = activity.row("Глава 2. Основы").findViewById<ImageView>(R.id.indicator)
        assertEquals(R.drawable.ic_arrow_down, shadowOf(indicator.drawable).createdFromResId)

        activity.row("Глава 2. Основы").performClick()
        idle()
        // Collapsing removes the two sub-chapters, leaving the six top-level rows, and the arrow
        // points right again.
        assertEquals(6, activity.rows().size)
        assertEquals(R.drawable.ic_arrow_right,
                shadowOf(activity.row("Глава 2. Основы").findViewById<ImageView>(R.id.indicator).drawable).createdFromResId)
    }

    @Test
    fun freeChapterOpensAndLockedOneIsDimmedAndOpensProDialog() {
        val activity = start().get()
        val alphas = activity.rows().map { it.findViewById<TextView>(R.id.chapterTextView).alpha }
        // Chapters 1 to 4 are free at full alpha; 5 and 6 are dimmed to half.
        assertEquals(listOf(1f, 1f, 1f, 1f, 0.5f, 0.5f), alphas)

        activity.row("Глава 6. Заключение").performClick()
        idle()
        // A dimmed chapter opens the pro dialog instead of its page.
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("ProAccountDialog"))

        activity.row("Глава 4. Инструменты").performClick()
        idle()
        // A free chapter opens its page fragment.
        assertTrue(activity.fragment() is PdfBookPageViewFragment)
    }
}
