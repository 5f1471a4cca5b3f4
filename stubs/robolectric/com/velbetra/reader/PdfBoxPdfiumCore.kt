/* Stand-in for the native renderer of com.github.mhiew:pdfium-android (libjniPdfium), which cannot load on the JVM. */
package com.velbetra.reader

import android.graphics.Bitmap
import android.os.ParcelFileDescriptor
import com.shockwave.pdfium.PdfPasswordException
import com.shockwave.pdfium.PdfiumCore
import com.shockwave.pdfium.util.Size
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.pdmodel.interactive.annotation.AnnotationFilter
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * JVM stand-in for pdfium's JNI library: PdfiumCore's native methods, done with Apache PDFBox.
 * Registered for every run (tests and the start) in src/test/resources/robolectric.properties (shadows=...); naming PdfiumCore there
 * also makes Robolectric instrument that (non-Android) class, so its natives reach this shadow.
 * Handles are opaque longs, as pdfium's pointers are. Not implemented (Robolectric's default: 0/null):
 * bookmarks, link rects/URIs, nativeRenderPage(Surface), nativePageCoordsToDevice.
 */
@Implements(PdfiumCore::class)
class PdfBoxPdfiumCore {
    class Doc(val pd: PDDocument) { val renderer = PDFRenderer(pd) }
    class Page(val doc: Doc, val index: Int)
    /** One nativeRenderPageBitmap call (tests look at the bitmaps PDFView had rendered). */
    class Render(val page: Int, val bitmap: Bitmap, val startX: Int, val startY: Int, val drawWidth: Int, val drawHeight: Int)

    companion object {
        private val ids = AtomicLong(1)
        val docs = ConcurrentHashMap<Long, Doc>()
        val pages = ConcurrentHashMap<Long, Page>()
        val renders: MutableList<Render> = CopyOnWriteArrayList()

        private val fdKeys = AtomicInteger(1_000_000)
        private val fdBytes = ConcurrentHashMap<Int, ByteArray>()

        /** pdfium reflects on FileDescriptor.descriptor, Android's field (the JVM has none: -1). Read the file
         *  here and hand nativeOpenDocument a key instead of an fd number (no /proc, no reflection). */
        @JvmStatic @Implementation fun getNumFd(pfd: ParcelFileDescriptor): Int =
            fdKeys.getAndIncrement().also { fdBytes[it] = FileInputStream(pfd.fileDescriptor).readBytes() }  // not closed: the PFD owns the fd

        /** For tests' @Before/@After. (Robolectric calls @Resetter methods only through ShadowProviders, which its
         *  annotation processor generates; a shadow named in robolectric.properties has none.) */
        fun reset() {
            docs.values.forEach { it.pd.close() }; docs.clear(); pages.clear(); renders.clear(); fdBytes.clear()
        }
    }

    @Implementation protected fun nativeOpenDocument(fd: Int, password: String?): Long =
        open(fdBytes.remove(fd) ?: throw IOException("not from getNumFd: $fd"), password)

    @Implementation protected fun nativeOpenMemDocument(data: ByteArray, password: String?): Long = open(data, password)

    private fun open(data: ByteArray, password: String?): Long {
        val pd = try { Loader.loadPDF(data, password ?: "") } catch (e: InvalidPasswordException) { throw PdfPasswordException(e.message) }
        return ids.getAndIncrement().also { docs[it] = Doc(pd) }
    }

    @Implementation protected fun nativeCloseDocument(doc: Long) {
        val d = docs.remove(doc) ?: return
        pages.values.removeIf { it.doc === d }; synchronized(d) { d.pd.close() }
    }

    @Implementation protected fun nativeGetPageCount(doc: Long): Int = docs.getValue(doc).pd.numberOfPages

    @Implementation protected fun nativeLoadPage(doc: Long, index: Int): Long =
        ids.getAndIncrement().also { pages[it] = Page(docs.getValue(doc), index) }

    @Implementation protected fun nativeLoadPages(doc: Long, from: Int, to: Int): LongArray =
        LongArray(to - from + 1) { nativeLoadPage(doc, from + it) }

    @Implementation protected fun nativeClosePage(page: Long) { pages.remove(page) }

    @Implementation protected fun nativeClosePages(pagePtrs: LongArray) { pagePtrs.forEach { pages.remove(it) } }

    /** Page size in points, after /Rotate (as FPDF_GetPageSizeByIndex). */
    private fun points(doc: Doc, index: Int): Pair<Float, Float> = synchronized(doc) {
        val page = doc.pd.getPage(index); val box = page.cropBox
        if (page.rotation % 180 == 0) box.width to box.height else box.height to box.width
    }

    @Implementation protected fun nativeGetPageSizeByIndex(doc: Long, index: Int, dpi: Int): Size =
        points(docs.getValue(doc), index).let { (w, h) -> Size((w * dpi / 72).toInt(), (h * dpi / 72).toInt()) }

    @Implementation protected fun nativeGetPageWidthPixel(page: Long, dpi: Int): Int = pages.getValue(page).let { (points(it.doc, it.index).first * dpi / 72).toInt() }
    @Implementation protected fun nativeGetPageHeightPixel(page: Long, dpi: Int): Int = pages.getValue(page).let { (points(it.doc, it.index).second * dpi / 72).toInt() }
    @Implementation protected fun nativeGetPageWidthPoint(page: Long): Int = pages.getValue(page).let { points(it.doc, it.index).first.toInt() }
    @Implementation protected fun nativeGetPageHeightPoint(page: Long): Int = pages.getValue(page).let { points(it.doc, it.index).second.toInt() }

    /** The page scaled to drawSizeHor x drawSizeVer, its top left corner at (startX, startY), clipped to the bitmap. */
    @Implementation protected fun nativeRenderPageBitmap(page: Long, bitmap: Bitmap, dpi: Int, startX: Int, startY: Int,
                                                         drawSizeHor: Int, drawSizeVer: Int, renderAnnot: Boolean) {
        val p = pages.getValue(page)
        val x0 = maxOf(startX, 0); val y0 = maxOf(startY, 0)
        val w = minOf(startX + drawSizeHor, bitmap.width) - x0; val h = minOf(startY + drawSizeVer, bitmap.height) - y0
        if (w <= 0 || h <= 0) return
        val (wPt, hPt) = points(p.doc, p.index)
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        try {
            g.background = Color.WHITE; g.clearRect(0, 0, w, h)
            g.translate(startX - x0, startY - y0)
            synchronized(p.doc) {
                p.doc.renderer.annotationsFilter = AnnotationFilter { renderAnnot }
                p.doc.renderer.renderPageToGraphics(p.index, g, drawSizeHor / wPt, drawSizeVer / hPt)
            }
        } finally { g.dispose() }
        bitmap.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, x0, y0, w, h)
        renders += Render(p.index, bitmap, startX, startY, drawSizeHor, drawSizeVer)
    }

    @Implementation protected fun nativeGetDocumentMetaText(doc: Long, tag: String): String =
        docs.getValue(doc).let { synchronized(it) { it.pd.documentInformation.getCustomMetadataValue(tag) } } ?: ""

    @Implementation protected fun nativeGetPageLinks(page: Long): LongArray = LongArray(0)
}
