/*
 * Shared base for the reader's Robolectric tests. start builds MainActivity through its whole
 * lifecycle, with an optional intent. The helpers then find the current fragment and the contents
 * rows and tap them. Posted work runs only when idle advances the main looper, so each helper that
 * sets off UI work idles afterwards. The PDF viewer loads and renders on its own threads, so
 * waitUntil polls with real sleeps between looper runs. After each test, static state in
 * BillingClient and PdfBoxPdfiumCore is cleared, so the next test starts with no purchases and no
 * open documents.
 */
package com.velbetra.reader

import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.github.barteksc.pdfviewer.PDFView
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Starts MainActivity as the launcher does and drives it as a user would. */
@RunWith(RobolectricTestRunner::class)
abstract class ReaderTestBase {
    protected val prefs: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    @After
    fun resetStandIns() {
        BillingClient.clearPurchasesForTest()
        PdfBoxPdfiumCore.reset()
    }

    protected fun start(intent: Intent? = null): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle()
        return controller
    }

    /**
     * Runs each main-looper task due within the next ms of simulated time, one second by default.
     */
    protected fun idle(ms: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    protected fun tapSplashLogo() {
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.logoImageView).performClick()
        idle()
    }

    protected fun MainActivity.fragment(): Fragment? = supportFragmentManager.findFragmentById(R.id.frame_container)

    protected fun MainActivity.rows(): List<View> =
        findViewById<RecyclerView>(R.id.recyclerView).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

    protected fun MainActivity.row(title: String): View =
        rows().first { it.findViewById<TextView>(R.id.chapterTextView).text == title }

    /** Taps a chapter of the contents and waits until the viewer has loaded its PDF. */
    protected fun MainActivity.openChapter(title: String): PDFView {
        row(title).performClick()
        idle()
        return waitForPdf()
    }

    protected fun MainActivity.waitForPdf(): PDFView {
        val pdfView = findViewById<PDFView>(R.id.pdfView)
        waitUntil { pdfView.pageCount > 0 && !pdfView.isZooming }
        return pdfView
    }

    /** The viewer loads and draws on its own threads: runs the main looper until the check holds. */
    protected fun waitUntil(check: () -> Boolean) {
        // At most 100 rounds of a 20 ms real sleep plus 100 ms of looper time: after about 2 s
        // real and 10 s simulated it gives up without failing.
        for (i in 0 until 100) {
            if (check()) break
            Thread.sleep(20)
            idle(100)
        }
    }
}
