/*
 * Robolectric tests of the pro dialog and of purchases, using the BillingClient of these tests,
 * which logs each launched flow and accepts purchases through addPurchaseForTest. openProDialog
 * opens the dialog from the drawer and returns its view. launchedFlows reads the BillingClient log
 * tag, where each launched flow leaves one line, so the order of launches can be checked.
 */
package com.velbetra.reader

import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.android.billingclient.api.BillingClient
import com.velbetra.reader.view.page.book.PdfBookPageViewFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

class ProAccountTest : ReaderTestBase() {

    private fun MainActivity.openProDialog(): View {
        findViewById<View>(R.id.proAccountTextView).performClick()
        idle()
        return (supportFragmentManager.findFragmentByTag("ProAccountDialog") as DialogFragment).requireView()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun launchedFlows() = ShadowLog.getLogsForTag("BillingClient").map { it.msg }

    @Test
    fun proDialogShowsStorePricesAndPlanChoiceAndPurchaseFlowsLeaveAccountFree() {
        val activity = start().get()
        val dialog = activity.openProDialog()

        // Three months at 14,99 shows 5,0 a month (14,99 / 3 ≈ 5,0). The year plan at 39,99 shows
        // 3,3 a month (39,99 / 12 ≈ 3,33), with 79,99 printed before it.
        assertEquals("14,99\u00A0грн", dialog.text(R.id.threeMonthsPriceTextView))
        assertEquals("5,0 грн в месяц", dialog.text(R.id.threeMonthsPerMonthTextView))
        assertEquals("79,99 39,99\u00A0грн", dialog.text(R.id.yearPriceTextView))
        assertEquals("3,3 грн в месяц", dialog.text(R.id.yearPerMonthTextView))
        assertTrue(dialog.text(R.id.buyButton).endsWith("159,99 79,99\u00A0грн"))
        val threeMonths = dialog.findViewById<View>(R.id.threeMonthsSubscribeButton)
        val year = dialog.findViewById<View>(R.id.yearSubscribeButton)
        // Three months is chosen at first and shown at full alpha, with the other plan at 0.55.
        assertEquals(1f, threeMonths.alpha)
        assertEquals(0.55f, year.alpha)

        // Subscribing with the first plan, then again after picking the year plan, then buying,
        // launches three flows in that order.
        dialog.findViewById<View>(R.id.subscribeButton).performClick()
        year.performClick()
        assertEquals(0.55f, threeMonths.alpha)
        assertEquals(1f, year.alpha)
        dialog.findViewById<View>(R.id.subscribeButton).performClick()
        dialog.findViewById<View>(R.id.buyButton).performClick()
        idle()

        assertEquals(listOf("launchBillingFlow: pro_subs", "launchBillingFlow: year_pro_subs", "launchBillingFlow: pro_sku"), launchedFlows())
        // Launching flows alone leaves the account FREE.
        assertEquals("FREE", activity.accountStatusButton!!.title)
    }

    @Test
    fun builtInPricesShowWhenStoreDidNotAnswerWithAllThreeProducts() {
        val activity = start().get()
        // Once one of the three store products is missing, the dialog falls back to built-in
        // prices.
        activity.priceData.remove("pro_sku")
        val dialog = activity.openProDialog()

        assertEquals("9,99 грн", dialog.text(R.id.threeMonthsPriceTextView))
        assertEquals("59,99 грн 29,99 грн", dialog.text(R.id.yearPriceTextView))
        assertTrue(dialog.text(R.id.buyButton).endsWith("99,99 грн 49,99 грн"))
    }

    @Test
    fun purchaseMakesAccountProAfterResumeAndOpensEveryChapter() {
        val controller = start()
        val activity = controller.get()
        BillingClient.addPurchaseForTest("pro_subs")
        // A pause and resume make the activity see the purchase added before it.
        controller.pause().resume()
        idle()

        assertEquals("PRO", activity.accountStatusButton!!.title)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.proAccountTextView).visibility)
        // A pro account hides the drawer item and undims every chapter.
        assertTrue(activity.rows().all { it.findViewById<TextView>(R.id.chapterTextView).alpha == 1f })
        activity.openChapter("Глава 6. Заключение")
        assertTrue(activity.fragment() is PdfBookPageViewFragment)

        activity.findViewById<View>(R.id.nextTextView).performClick()
        idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag("ProAccountDialog"))
        // On the last chapter, next opens no dialog for a pro account and is shown dimmed to 0.5.
        assertEquals(0.5f, activity.findViewById<View>(R.id.nextTextView).alpha)

        shadowOf(activity).clickMenuItem(R.id.accountStatusButton)
        idle()
        // The account-status menu item opens a dialog whose yes button dismisses it.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.yesButton).performClick()
        assertTrue(!ShadowDialog.getLatestDialog().isShowing)
    }
}
