/*
 * Robolectric tests of the saved reading position. Leaving a page stores a PdfBookmark through
 * FileManager under the key BOOKMARK, and the next launch offers it in a dialog once the splash
 * logo is tapped. The dialog's yes, no and do-not-show buttons decide whether the position is
 * restored, forgotten or no longer offered.
 */
package com.velbetra.reader

import android.view.View
import androidx.appcompat.widget.Toolbar
import com.velbetra.reader.model.book.PdfBookmark
import com.velbetra.reader.view.page.book.content.PdfBookContentFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

class BookmarkTest : ReaderTestBase() {

    @Test
    fun leavingPageSavesBookmarkThatNextStartOffersAfterSplash() {
        val first = start()
        tapSplashLogo()
        first.get().openChapter("Глава 3. Практика").setPositionOffset(0.5f)
        idle()
        // Taking the first activity through pause, stop and destroy lets the save happen before
        // the file is read.
        first.pause().stop().destroy()

        // Read straight from the file, not through the activity, so this checks what the next
        // start will find.
        val saved = FileManager.loadObject(first.get(), "BOOKMARK", null) as PdfBookmark
        assertEquals(3, saved.chapterId)
        assertEquals(0.5f, saved.progress, 0.01f)

        val activity = start().get()
        val splash = ShadowDialog.getLatestDialog()
        tapSplashLogo()
        val dialog = ShadowDialog.getLatestDialog()
        // The offer must be a new dialog, different from the splash, and it must be showing.
        assertTrue(dialog !== splash && dialog.isShowing)
        dialog.findViewById<View>(R.id.yesButton).performClick()
        idle()
        val pdfView = activity.waitForPdf()
        idle()
        assertEquals("Глава 3. Практика", activity.findViewById<Toolbar>(R.id.toolbar).title)
        // Yes restores both the chapter, seen in the toolbar title, and the scroll offset to
        // within 0.05.
        assertEquals(0.5f, pdfView.positionOffset, 0.05f)
    }

    @Test
    fun noForgetsBookmarkAndDoNotShowStopsTheDialog() {
        // Saved before start, so the first launch finds a bookmark.
        FileManager.saveObject(RuntimeEnvironment.getApplication(), "BOOKMARK", PdfBookmark(1, 0.3f))

        val activity = start().get()
        tapSplashLogo()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.noButton).performClick()
        idle()
        assertFalse(dialog.isShowing)
        // No clears the activity's bookmark and stays on the contents screen.
        assertNull(activity.pdfBookmark)
        assertTrue(activity.fragment() is PdfBookContentFragment)

        start()
        tapSplashLogo()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.doNotShowButton).performClick()
        assertTrue(prefs.getBoolean(MainActivity.KEY_DO_NOT_SHOW_BOOKMARK, false))

        start()
        val splash = ShadowDialog.getLatestDialog()
        tapSplashLogo()
        // Once do-not-show is stored, tapping the logo opens nothing new; the latest dialog is
        // still the splash.
        assertSame(splash, ShadowDialog.getLatestDialog())
    }
}
