/*
 * Taps the toolbar's two menu items. The language button starts in Russian showing UA; a tap
 * stores uk and starts MainActivity again. After that, the app must come up in Ukrainian, and a
 * second tap stores ru. The FREE account button opens a dialog whose buy button must add the
 * ProAccountDialog fragment.
 */
package com.velbetra.reader

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class ToolbarTest : ReaderTestBase() {

    @Test
    fun languageButtonShowsOtherLanguageStoresItAndRestartsInIt() {
        var activity = start().get()
        assertEquals("UA", activity.localeButton!!.title)
        assertEquals("Политика конфиденциальности", activity.getString(R.string.privacy_policy_short))

        shadowOf(activity).clickMenuItem(R.id.localeButton)
        assertEquals("uk", prefs.getString(MainActivity.SELECTED_LANGUAGE_KEY, null))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // Robolectric only records the started intent, so a fresh start plays the restart and
        // reads the stored language.
        activity = start().get()
        assertEquals("RU", activity.localeButton!!.title)
        assertEquals("Політика конфіденційності", activity.getString(R.string.privacy_policy_short))
        shadowOf(activity).clickMenuItem(R.id.localeButton)
        assertEquals("ru", prefs.getString(MainActivity.SELECTED_LANGUAGE_KEY, null))
    }

    @Test
    fun freeAccountButtonOpensFreeDialogWhoseBuyOpensProDialog() {
        val activity = start().get()
        assertEquals("FREE", activity.accountStatusButton!!.title)

        shadowOf(activity).clickMenuItem(R.id.accountStatusButton)
        idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.buyButton).performClick()
        idle()
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("ProAccountDialog"))
    }
}
