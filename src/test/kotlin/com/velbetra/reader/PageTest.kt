/*
 * Robolectric tests of the chapter page: PDFs loaded from the database, sub-chapter start pages,
 * the floating zoom menu, prev and next with the free-chapter limit, and night mode. Each test PDF
 * has three pages, as MakeBookPdfs writes them. PdfBoxPdfiumCore.renders collects render calls,
 * and nightMode reads PDFView's private field of that name by reflection.
 */
package com.velbetra.reader

import android.view.View
import androidx.appcompat.widget.Toolbar
import com.github.barteksc.pdfviewer.PDFView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PageTest : ReaderTestBase() {

    private fun MainActivity.title() = findViewById<Toolbar>(R.id.toolbar).title.toString()

    @Test
    fun chapterOpensItsPdfFromDatabaseWithTitle() {
        val activity = start().get()
        val pdfView = activity.openChapter("Глава 1. Введение")

        assertEquals("Глава 1. Введение", activity.title())
        assertEquals(3, pdfView.pageCount)
        assertEquals(0, pdfView.currentPage)
        // Rendering completes later, so the test waits until a render is recorded before
        // asserting.
        waitUntil { PdfBoxPdfiumCore.renders.isNotEmpty() }
        assertTrue(PdfBoxPdfiumCore.renders.isNotEmpty())
        // The default theme leaves night mode off.
        assertFalse(nightMode(pdfView))
    }

    @Test
    fun subChapterShowsParentPdfFromItsStartPageAndTopGoesToFirstPage() {
        val activity = start().get()
        activity.row("Глава 2. Основы").performClick()
        idle()
        val pdfView = activity.openChapter("2.2 Примеры")

        assertEquals("2.2 Примеры", activity.title())
        assertEquals(3, pdfView.pageCount)
        // The sub-chapter shows its parent's three-page PDF, opened at current page 2, and the top
        // button goes back to page 0.
        assertEquals(2, pdfView.currentPage)

        activity.findViewById<View>(R.id.topButton).performClick()
        idle()
        assertEquals(0, pdfView.currentPage)
    }

    @Test
    fun fabMenuOpensAndClosesAndZoomStaysWithinBounds() {
        val activity = start().get()
        val pdfView = activity.openChapter("Глава 1. Введение")
        val menu = activity.findViewById<FloatingActionButton>(R.id.closeOpenButton)
        val zoomIn = activity.findViewById<FloatingActionButton>(R.id.zoomInImageView)
        // The menu buttons start hidden; isOrWillBeShown also counts buttons that are still
        // animating in.
        assertFalse(zoomIn.isOrWillBeShown)

        menu.performClick()
        idle()
        assertTrue(zoomIn.isOrWillBeShown)
        assertTrue(activity.findViewById<FloatingActionButton>(R.id.topButton).isOrWillBeShown)

        zoomIn.performClick()
        idle()
        // The first zoom-in step reaches 1.5.
        assertEquals(1.5f, pdfView.zoom, 0.01f)
        // Six more zoom-ins end at maxZoom and eight zoom-outs end at minZoom, so extra steps stop
        // at the bounds instead of passing them.
        repeat(6) { zoomIn.performClick(); idle() }
        assertEquals(pdfView.maxZoom, pdfView.zoom, 0.01f)
        repeat(8) { activity.findViewById<View>(R.id.zoomOutImageView).performClick(); idle() }
        assertEquals(pdfView.minZoom, pdfView.zoom, 0.01f)

        menu.performClick()
        idle()
        assertFalse(zoomIn.isOrWillBeShown)
    }

    @Test
    fun prevAndNextStepThroughChaptersAndNextPastFreeOnesOpensProDialog() {
        val activity = start().get()
        activity.openChapter("Глава 3. Практика")

        activity.findViewById<View>(R.id.prevTextView).performClick()
        activity.waitForPdf()
        assertEquals("Глава 2. Основы", activity.title())
        // Two next taps from chapter 2 land on chapter 4, the last free chapter, with no pro
        // dialog.
        activity.findViewById<View>(R.id.nextTextView).performClick()
        activity.findViewById<View>(R.id.nextTextView).performClick()
        activity.waitForPdf()
        assertEquals("Глава 4. Инструменты", activity.title())
        assertNull(activity.supportFragmentManager.findFragmentByTag("ProAccountDialog"))

        // Next past the last free chapter keeps the current page and opens the pro dialog instead.
        activity.findViewById<View>(R.id.nextTextView).performClick()
        idle()
        assertEquals("Глава 4. Инструменты", activity.title())
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("ProAccountDialog"))
    }

    @Test
    fun blackThemeShowsPdfInNightMode() {
        // BLACK is stored before start, so the viewer is created in night mode.
        prefs.edit().putString(MainActivity.KEY_THEME, "BLACK").commit()
        val activity = start().get()
        assertTrue(nightMode(activity.openChapter("Глава 1. Введение")))
    }

    private fun nightMode(pdfView: PDFView) =
            PDFView::class.java.getDeclaredField("nightMode").apply { isAccessible = true }.getBoolean(pdfView)
}
