/*
 * Shows a themed dialog offering a three-month plan, a yearly plan or a one-time purchase, with
 * prices taken from the host MainActivity. The host is captured in onAttach and assigned again in
 * onViewCreated, and getTheme reads its isWhiteTheme flag, so the cast to MainActivity must hold.
 * onViewCreated renders all text and styling through updateComponents, then wires clicks in
 * addListeners. The plan buttons flip isYearTypeSubscription and re-render, while the subscribe
 * and buy buttons hand off to controller methods.
 */
package com.velbetra.reader.view.page

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.velbetra.reader.JavaTools
import com.velbetra.reader.MainActivity
import com.velbetra.reader.R

class ProAccountDialogFragment : DialogFragment() {

    /**
     * Host activity; it is lateinit, so getTheme and every click handler throw if they read it
     * before onAttach assigns it.
     */
    private lateinit var controller: MainActivity
    /**
     * Selects which plan is highlighted and bought by the subscribe button; false means the
     * three-month plan, which is the initial choice.
     */
    private var isYearTypeSubscription: Boolean = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is Activity) {
            // It is set here because getTheme runs when the dialog is created, before
            // onViewCreated reassigns it.
            this.controller = context as MainActivity
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Window features must be requested before the dialog's content is set, so the title bar
        // is removed before inflation.
        dialog?.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.new_to_subscribe_layout, container)
    }

    override fun getTheme(): Int {
        return if (controller.isWhiteTheme)
            R.style.WhiteDialogTheme
        else
            R.style.BlackDialogTheme
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dialog?.window!!.attributes.windowAnimations = R.style.DialogAnimation
        controller = activity as MainActivity

        updateComponents()
        addListeners()
    }

    private fun updateComponents() {
        val darkColor = ContextCompat.getColor(controller, R.color.dark)
        val whiteColor = ContextCompat.getColor(controller, R.color.white)
        // Fallback values shown when store data is not used; each is overwritten only when its
        // matching key is found below.
        var threeMonthsPrice = "9,99 грн"
        var currency = ""
        var threeMonthsPricePerMonth = "3,5"
        var yearPricePerMonth = "2,5"
        var yearPrice = "29,99 грн"
        var yearPriceStrike: String? = "59,99 грн"
        var foreverPrice = "49,99 грн"
        var foreverPriceStrike: String? = "99,99 грн"

        val priceData = controller.priceData
        // Store data is used only when exactly three entries are present; with fewer or more,
        // every fallback above stays.
        if (priceData.size == 3) {
            priceData["pro_subs"]?.let {
                threeMonthsPrice = it.price
                // The currency is whatever follows the first non-breaking space in the three-month
                // price, and it stays empty if there is none.
                threeMonthsPrice.indexOf("\u00A0").let { index ->
                    if (index != -1) {
                        currency = threeMonthsPrice.substring(index + 1)
                    }
                }
                // The per-month value is recomputed only when calculateStrikePrice returns
                // non-null, which requires a comma decimal separator; 9990000 micros / 3000000
                // gives 3.33, shown as 3,3.
                calculateStrikePrice(it.priceAmountMicros)?.let { price ->
                    threeMonthsPricePerMonth = String.format("%.1f", it.priceAmountMicros.toDouble() / 3000000.0)
                }
            }

            priceData["year_pro_subs"]?.let {
                yearPrice = it.price
                calculateStrikePrice(it.priceAmountMicros)?.let { price ->
                    yearPriceStrike = price
                    yearPricePerMonth = String.format("%.1f", it.priceAmountMicros.toDouble() / 12000000.0)
                } ?: run {
                    yearPriceStrike = "59,99 грн"
                }
            }

            priceData["pro_sku"]?.let {
                foreverPrice = it.price
                calculateStrikePrice(it.priceAmountMicros)?.let { price ->
                    foreverPriceStrike = price
                } ?: run {
                    foreverPriceStrike = "99,99 грн"
                }
            }
        }

        // fromHtml interprets the <b> and <strike> tags, so prices are inserted directly into the
        // markup strings.
        requireView().findViewById<TextView>(R.id.threeMonthsPriceTextView).text = JavaTools.fromHtml(threeMonthsPrice)
        requireView().findViewById<TextView>(R.id.threeMonthsPerMonthTextView).text = JavaTools.fromHtml("""<b>$threeMonthsPricePerMonth $currency ${getString(R.string.per_month)}</b>""")
        requireView().findViewById<TextView>(R.id.yearPriceTextView).text = JavaTools.fromHtml("""<strike>$yearPriceStrike</strike> $yearPrice""")
        requireView().findViewById<TextView>(R.id.yearPerMonthTextView).text = JavaTools.fromHtml("""<b>$yearPricePerMonth $currency ${getString(R.string.per_month)}</b>""")
        requireView().findViewById<TextView>(R.id.buyButton).text = JavaTools.fromHtml("${getString(R.string.forever_by)} <strike>$foreverPriceStrike</strike> <b>$foreverPrice</b>")

        requireView().findViewById<TextView>(R.id.chooseSubscriptionPlanLabel).setTextColor(if (controller.isWhiteTheme) darkColor else whiteColor)
        requireView().findViewById<TextView>(R.id.bottomLabel).setTextColor(if (controller.isWhiteTheme) darkColor else whiteColor)

        requireView().findViewById<TextView>(R.id.yearPerMonthTextView).setTextColor(if (controller.isWhiteTheme) darkColor else whiteColor)
        requireView().findViewById<TextView>(R.id.yearPriceTextView).setTextColor(if (controller.isWhiteTheme) darkColor else whiteColor)

        requireView().findViewById<TextView>(R.id.threeMonthsPerMonthTextView).setTextColor(if (controller.isWhiteTheme) darkColor else whiteColor)
        requireView().findViewById<TextView>(R.id.threeMonthsPriceTextView).setTextColor(if (controller.isWhiteTheme) darkColor else whiteColor)
        requireView().findViewById<TextView>(R.id.infoLabel).setTextColor(if (controller.isWhiteTheme) darkColor else whiteColor)

        // The selected plan gets the yellow background with full scale and opacity. The other plan
        // shrinks to 89% through an animation and dims to 55% at once, and its border colour
        // follows the theme.
        if (isYearTypeSubscription) {
            requireView().findViewById<TextView>(R.id.yearTextView).setBackgroundResource(R.drawable.yellow_rect_with_round_border_at_top)
            requireView().findViewById<LinearLayout>(R.id.yearSubscribeButton).setBackgroundResource(R.drawable.yellow_rect_with_border)

            requireView().findViewById<TextView>(R.id.threeMonthTextView).setBackgroundResource(
                if (controller.isWhiteTheme)
                    R.drawable.dark_rect_with_round_border_at_top
                else
                    R.drawable.white_rect_with_round_border_at_top
            )
            requireView().findViewById<LinearLayout>(R.id.threeMonthsSubscribeButton).setBackgroundResource(
                if (controller.isWhiteTheme)
                    R.drawable.dark_rect_with_border
                else
                    R.drawable.white_rect_with_border
            )

            requireView().findViewById<LinearLayout>(R.id.yearSubscribeButton).animate().scaleX(1f).scaleY(1f).start()
            requireView().findViewById<LinearLayout>(R.id.threeMonthsSubscribeButton).animate().scaleX(.89f).scaleY(.89f).start()

            requireView().findViewById<LinearLayout>(R.id.threeMonthsSubscribeButton).alpha = .55f
            requireView().findViewById<LinearLayout>(R.id.yearSubscribeButton).alpha = 1f
        } else {
            requireView().findViewById<TextView>(R.id.yearTextView).setBackgroundResource(
                if (controller.isWhiteTheme)
                    R.drawable.dark_rect_with_round_border_at_top
                else
                    R.drawable.white_rect_with_round_border_at_top
            )
            requireView().findViewById<LinearLayout>(R.id.yearSubscribeButton).setBackgroundResource(
                if (controller.isWhiteTheme)
                    R.drawable.dark_rect_with_border
                else
                    R.drawable.white_rect_with_border
            )

            requireView().findViewById<TextView>(R.id.threeMonthTextView).setBackgroundResource(R.drawable.yellow_rect_with_round_border_at_top)
            requireView().findViewById<LinearLayout>(R.id.threeMonthsSubscribeButton).setBackgroundResource(R.drawable.yellow_rect_with_border)

            requireView().findViewById<LinearLayout>(R.id.yearSubscribeButton).animate().scaleX(.89f).scaleY(.89f).start()
            requireView().findViewById<LinearLayout>(R.id.threeMonthsSubscribeButton).animate().scaleX(1f).scaleY(1f).start()

            requireView().findViewById<LinearLayout>(R.id.threeMonthsSubscribeButton).alpha = 1f
            requireView().findViewById<LinearLayout>(R.id.yearSubscribeButton).alpha = .55f
        }
    }

    // Doubles the price and rounds the fractional part to ",99" or ",00"; null if there is no comma separator
    private fun calculateStrikePrice(priceAmountMicros: Long): String? {
        // %.2f uses the default locale, so a comma appears only where it is the decimal separator;
        // e.g. 29990000 micros gives 59,98, which becomes 59,99, while 12250000 gives 24,50, which
        // becomes 24,00.
        val result = String.format("%.2f", (priceAmountMicros * 2.0 / 1000000.0))
        val indexOfCommaSymbol = result.indexOf(",")
        if (indexOfCommaSymbol == -1) {
            return null
        }
        val ending = result.substring(indexOfCommaSymbol)
        // replace swaps every occurrence of the ending, but with a single comma and two decimals
        // it occurs only once.
        return result.replace(ending, if (ending == ",98") ",99" else ",00")
    }

    private fun addListeners() {
        requireView().findViewById<ImageView>(R.id.cancelButton).setOnClickListener {
            dismiss()
        }
        requireView().findViewById<LinearLayout>(R.id.yearSubscribeButton).setOnClickListener {
            // The guards skip re-rendering, and restarting the scale animations, when the plan
            // that is already selected is tapped again.
            if (!isYearTypeSubscription) {
                isYearTypeSubscription = true
                updateComponents()
            }
        }
        requireView().findViewById<LinearLayout>(R.id.threeMonthsSubscribeButton).setOnClickListener {
            if (isYearTypeSubscription) {
                isYearTypeSubscription = false
                updateComponents()
            }
        }
        requireView().findViewById<TextView>(R.id.subscribeButton).setOnClickListener {
            // The purchase flow depends only on the current selection, and the dialog stays open
            // after the call.
            if (isYearTypeSubscription) {
                controller.yearSubscribe()
            } else {
                controller.threeMonthsSubscribe()
            }
        }
        requireView().findViewById<TextView>(R.id.buyButton).setOnClickListener {
            // The one-time purchase starts regardless of which subscription plan is selected.
            controller.buy()
        }
    }
}
