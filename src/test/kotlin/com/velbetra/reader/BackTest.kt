/*
 * Robolectric tests of how MainActivity handles back and toolbar up, and of the session counter
 * that gates the rate dialog. Each test starts the activity through start(), acts on it, and calls
 * idle() before asserting on fragments or dialogs, so posted work such as fragment changes has
 * run. Where the activity reads shared prefs at launch, the test writes them before start().
 */
package com.velbetra.reader

import android.net.ConnectivityManager
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.velbetra.reader.view.base.CustomDrawerLayout
import com.velbetra.reader.view.page.PrivacyPolicyViewFragment
import com.velbetra.reader.view.page.book.content.PdfBookContentFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BackTest : ReaderTestBase() {

    private fun MainActivity.drawer() = findViewById<CustomDrawerLayout>(R.id.drawer_layout)

    /**
     * Finds the dialog by the tag it is shown with; null means it is not showing.
     */
    private fun MainActivity.rateDialog() = supportFragmentManager.findFragmentByTag("RateDialog")

    @Test
    fun backGoesFromPageToContentsToExitAndAnOpenDrawerClosesFirst() {
        val activity = start().get()
        activity.openChapter("Глава 1. Введение")

        // Back from a chapter page returns to the contents fragment instead of finishing.
        activity.onBackPressed()
        idle()
        assertTrue(activity.fragment() is PdfBookContentFragment)

        var closing = false
        // The listener is added before the instant, unanimated open, so a SETTLING state here
        // points to the animated close that back starts.
        activity.drawer().addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerStateChanged(newState: Int) {
                closing = newState == DrawerLayout.STATE_SETTLING
            }
        })
        activity.drawer().openDrawer(GravityCompat.START, false)
        activity.onBackPressed()
        idle()
        assertTrue(closing)
        // With the drawer open, back is used up by closing it: the activity neither finishes nor
        // leaves the contents.
        assertFalse(activity.isFinishing)
        assertTrue(activity.fragment() is PdfBookContentFragment)

        activity.drawer().closeDrawer(GravityCompat.START, false)
        activity.onBackPressed()
        // Checked without idle(), so finishing has to be requested within onBackPressed itself.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun toolbarUpReturnsFromPrivacyPolicyToContents() {
        val activity = start().get()
        activity.findViewById<View>(R.id.privacyPolicyTextView).performClick()
        idle()
        assertTrue(activity.fragment() is PrivacyPolicyViewFragment)

        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        idle()
        assertTrue(activity.fragment() is PdfBookContentFragment)
    }

    @Test
    fun backToContentsOffersRateDialogOnlyAfterFiveSessionsWithNetworkOnce() {
        // Count 4 with a last session stamped now means start() adds no session, since less than
        // ten minutes have passed. The count stays below five, so no dialog appears.
        prefs.edit().putLong(MainActivity.KEY_SESSION_COUNT, 4).putLong(MainActivity.KEY_LAST_SESSION_DATE, System.currentTimeMillis()).commit()
        var activity = start().get()
        activity.openChapter("Глава 1. Введение")
        activity.onBackPressed()
        idle()
        assertNull(activity.rateDialog())

        // Five reaches the threshold, and the recent last-session date keeps the count at five
        // through the next start.
        prefs.edit().putLong(MainActivity.KEY_SESSION_COUNT, 5).commit()
        activity = start().get()
        val connectivityManager = activity.getSystemService(ConnectivityManager::class.java)
        val network = connectivityManager.activeNetworkInfo
        // The current network is saved for later and removed, and with no active network the
        // dialog is still withheld.
        shadowOf(connectivityManager).setActiveNetworkInfo(null)
        activity.openChapter("Глава 1. Введение")
        activity.onBackPressed()
        idle()
        assertNull(activity.rateDialog())

        shadowOf(connectivityManager).setActiveNetworkInfo(network)
        activity.openChapter("Глава 1. Введение")
        activity.onBackPressed()
        idle()
        assertNotNull(activity.rateDialog())
        // Showing the dialog stores this flag, which makes the check after the next fresh start
        // show nothing.
        assertTrue(prefs.getBoolean(MainActivity.KEY_IS_RATE_DIALOG_SHOWED, false))

        activity = start().get()
        activity.openChapter("Глава 1. Введение")
        activity.onBackPressed()
        idle()
        assertNull(activity.rateDialog())
    }

    @Test
    fun sessionIsCountedOnlyWhenTenMinutesPassedSinceTheLastOne() {
        val activity = start().get()
        // The first start on empty prefs counts session one.
        assertEquals(1, prefs.getLong(MainActivity.KEY_SESSION_COUNT, 0))

        // Right after the first session, and again at nine minutes, the call returns false and
        // leaves the count. At ten minutes, plus the milliseconds between the two clock reads, it
        // returns true and raises the count to 2.
        assertFalse(activity.updateSessionCount())
        prefs.edit().putLong(MainActivity.KEY_LAST_SESSION_DATE, System.currentTimeMillis() - 9 * 60_000).commit()
        assertFalse(activity.updateSessionCount())
        prefs.edit().putLong(MainActivity.KEY_LAST_SESSION_DATE, System.currentTimeMillis() - 10 * 60_000).commit()
        assertTrue(activity.updateSessionCount())
        assertEquals(2, prefs.getLong(MainActivity.KEY_SESSION_COUNT, 0))
    }
}
