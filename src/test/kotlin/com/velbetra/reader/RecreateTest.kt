/*
 * Opens a chapter, then sets MainActivity's private sessionTime to 42000 by reflection so the
 * value can be recognised after recreation. It then checks that the new activity is in the
 * book-page state, shows the PDF fragment, keeps the chapter as toolbar title and carries over
 * that value.
 */
package com.velbetra.reader

import androidx.appcompat.widget.Toolbar
import com.velbetra.reader.view.page.book.PdfBookPageViewFragment
import com.velbetra.reader.viewstate.ViewStateEnum
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RecreateTest : ReaderTestBase() {

    @Test
    fun recreationKeepsScreenStateAndSessionTime() {
        val controller = start()
        controller.get().openChapter("Глава 3. Практика")
        val sessionTime = MainActivity::class.java.getDeclaredField("sessionTime").apply { isAccessible = true }
        sessionTime.setLong(controller.get(), 42_000L)

        // From here controller.get() gives the new activity, which must load its PDF again before
        // the checks.
        controller.recreate()
        idle()
        val activity = controller.get()
        activity.waitForPdf()

        assertEquals(ViewStateEnum.BOOK_PAGE, activity.viewStateController!!.currentState)
        assertTrue(activity.fragment() is PdfBookPageViewFragment)
        assertEquals("Глава 3. Практика", activity.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(42_000L, sessionTime.getLong(activity))
    }
}
