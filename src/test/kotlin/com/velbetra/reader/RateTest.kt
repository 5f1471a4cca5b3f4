/*
 * Robolectric tests of the rate dialog opened from the drawer: choosing stars, pressing rate with
 * and without a choice, and what each rating leads to. openRateDialog returns the fragment found
 * by its tag, and tap clicks a view inside that fragment and drains pending work.
 */
package com.velbetra.reader

import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class RateTest : ReaderTestBase() {

    private fun MainActivity.openRateDialog(): DialogFragment {
        findViewById<View>(R.id.rateTextView).performClick()
        idle()
        return supportFragmentManager.findFragmentByTag("RateDialog") as DialogFragment
    }

    private fun DialogFragment.tap(id: Int) {
        requireView().findViewById<View>(id).performClick()
        idle()
    }

    @Test
    fun starsFillUpToTappedOneAndFiveStarsOpenStoreAndHideDrawerItem() {
        val activity = start().get()
        val dialog = activity.openRateDialog()

        // Rating with no star chosen only shows a toast and keeps the dialog.
        dialog.tap(R.id.rateButton)
        assertEquals(activity.getString(R.string.rating_item_1), ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isAdded)

        // Tapping the third star (index 2) fills stars 0 to 2 and leaves 3 and 4 as borders.
        dialog.tap(R.id.star2ImageView)
        val stars = listOf(R.id.star0ImageView, R.id.star1ImageView, R.id.star2ImageView, R.id.star3ImageView, R.id.star4ImageView)
                .map { shadowOf(dialog.requireView().findViewById<ImageView>(it).drawable).createdFromResId }
        assertEquals(listOf(R.drawable.ic_star, R.drawable.ic_star, R.drawable.ic_star, R.drawable.ic_star_border, R.drawable.ic_star_border), stars)

        dialog.tap(R.id.star4ImageView)
        // Five stars open the app's store page, hide the drawer's rate item and store
        // KEY_IS_RATED.
        dialog.tap(R.id.rateButton)
        assertEquals(Uri.parse("market://details?id=com.velbetra.reader"), shadowOf(activity).nextStartedActivity.data)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rateTextView).visibility)
        assertTrue(prefs.getBoolean(MainActivity.KEY_IS_RATED, false))
    }

    @Test
    fun fewerThanFiveStarsThank() {
        val activity = start().get()
        val dialog = activity.openRateDialog()
        // Four stars (index 3) give a thank-you toast and start nothing, but still hide the rate
        // item.
        dialog.tap(R.id.star3ImageView)
        dialog.tap(R.id.rateButton)

        assertEquals(activity.getString(R.string.reward_item_2), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rateTextView).visibility)
    }
}
