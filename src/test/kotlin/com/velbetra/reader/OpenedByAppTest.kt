/*
 * Robolectric tests of MainActivity when another app launches it with data, locale and type
 * extras. The intent helper builds such a launch, asking for the contents screen in the given
 * locale. The tests check that this launch skips the usual start-up and that a new locale is
 * stored and applied by a restart.
 */
package com.velbetra.reader

import android.content.Intent
import android.view.View
import com.velbetra.reader.view.page.book.content.PdfBookContentFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class OpenedByAppTest : ReaderTestBase() {

    private fun intent(locale: String) = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("data", "Глава 1").putExtra("locale", locale).putExtra("type", "CONTENT")

    @Test
    fun openedWithExtrasStartsInThatStateWithBackButtonThatFinishes() {
        val activity = start(intent("ru")).get()

        // No splash or other dialog appears, the contents show at once, and no other activity is
        // started.
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(activity.fragment() is PdfBookContentFragment)
        assertNull(shadowOf(activity).nextStartedActivity)
        val back = activity.findViewById<View>(R.id.backToTestButton)
        assertEquals(View.VISIBLE, back.visibility)

        back.performClick()
        // The back-to-test button finishes this activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun localeThatDiffersFromStoredOneIsStoredAndAppRestarts() {
        val activity = start(intent("uk")).get()

        assertEquals("uk", prefs.getString(MainActivity.SELECTED_LANGUAGE_KEY, null))
        // A locale that differs from the stored one is saved, and MainActivity is started again.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
