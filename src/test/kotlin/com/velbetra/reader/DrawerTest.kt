/*
 * Robolectric tests of the drawer items: the site and channel links, sharing, the pro dialog, the
 * privacy policy page and the two theme buttons. tap clicks a view, drains pending work and
 * returns the next intent the activity started, or null if it started none. One helper therefore
 * covers items that launch activities and items that only change the screen.
 */
package com.velbetra.reader

import android.content.Intent
import android.view.View
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import com.velbetra.reader.view.page.PrivacyPolicyViewFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DrawerTest : ReaderTestBase() {

    private fun MainActivity.tap(id: Int): Intent? {
        findViewById<View>(id).performClick()
        idle()
        // nextStartedActivity takes the intent off the queue, so each tap sees only what it
        // launched.
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun drawerOpensSiteTelegramShareProDialogAndPrivacyPolicy() {
        val activity = start().get()

        val site = activity.tap(R.id.logoImageView)!!
        assertEquals(Intent.ACTION_VIEW, site.action)
        assertEquals(MainActivity.VELBETRA_SITE_URL, site.dataString)
        val telegram = activity.tap(R.id.telegramTextView)!!
        assertEquals(Intent.ACTION_VIEW, telegram.action)
        assertEquals(MainActivity.TELEGRAM_CHANEL_URL, telegram.dataString)

        // Sharing goes through a chooser. The intent being shared is the chooser's EXTRA_INTENT,
        // and its text ends with the app's store details path.
        val chooser = activity.tap(R.id.shareTextView)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("details?id=com.velbetra.reader"))

        // The return value is ignored, because this item opens a dialog fragment rather than an
        // activity.
        activity.tap(R.id.proAccountTextView)
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("ProAccountDialog"))

        activity.tap(R.id.privacyPolicyTextView)
        assertTrue(activity.fragment() is PrivacyPolicyViewFragment)
        assertEquals("Политика конфиденциальности", activity.findViewById<Toolbar>(R.id.toolbar).title)
        // With no stored language, the Russian asset page is loaded.
        assertEquals("file:///android_asset/privacy_policy_ru.html", shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun privacyPolicyIsTheUkrainianPageInUkrainian() {
        // The language code uk selects the page whose file name ends in _ua.
        prefs.edit().putString(MainActivity.SELECTED_LANGUAGE_KEY, "uk").commit()
        val activity = start().get()
        activity.tap(R.id.privacyPolicyTextView)
        assertEquals("file:///android_asset/privacy_policy_ua.html", shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun themeButtonsStoreThemeAndRestartTheApp() {
        var activity = start().get()
        val restart = activity.tap(R.id.blackThemeRadioButton)!!
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        // The theme button stores its choice and relaunches MainActivity with
        // FLAG_ACTIVITY_CLEAR_TOP set; the flag is tested by masking.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertEquals("BLACK", prefs.getString(MainActivity.KEY_THEME, null))

        activity = start().get()
        // A fresh start reads the stored BLACK theme.
        assertFalse(activity.isWhiteTheme)
        activity.tap(R.id.whiteThemeRadioButton)
        assertEquals("WHITE", prefs.getString(MainActivity.KEY_THEME, null))
    }
}
