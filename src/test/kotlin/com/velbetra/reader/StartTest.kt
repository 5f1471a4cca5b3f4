/*
 * Checks the first screen: the menu title, six contents rows and a splash dialog with its tap
 * hint, which closes within 600 ms of a tap on its logo. Another test stores a black theme and
 * Ukrainian language before starting, then checks the theme radio buttons, the theme flag and a
 * Ukrainian string.
 */
package com.velbetra.reader

import android.view.View
import android.widget.RadioButton
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class StartTest : ReaderTestBase() {

    @Test
    fun startShowsMenuAndContentsBehindSplashThatFadesOnTap() {
        val activity = start().get()

        assertEquals("МЕНЮ", activity.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(6, activity.rows().size)
        val splash = ShadowDialog.getLatestDialog()
        assertTrue(splash.isShowing)
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.tapToContinueTextView).visibility)

        splash.findViewById<View>(R.id.logoImageView).performClick()
        idle(600)
        assertFalse(splash.isShowing)
    }

    @Test
    fun storedThemeAndLanguageAreApplied() {
        prefs.edit().putString(MainActivity.KEY_THEME, "BLACK").putString(MainActivity.SELECTED_LANGUAGE_KEY, "uk").commit()

        val activity = start().get()

        assertTrue(activity.findViewById<RadioButton>(R.id.blackThemeRadioButton).isChecked)
        assertFalse(activity.findViewById<RadioButton>(R.id.whiteThemeRadioButton).isChecked)
        assertFalse(activity.isWhiteTheme)
        // The button names the other language, so with uk stored it reads RU.
        assertEquals("RU", activity.localeButton!!.title)
        assertEquals("Політика конфіденційності", activity.getString(R.string.privacy_policy_short))
    }
}
