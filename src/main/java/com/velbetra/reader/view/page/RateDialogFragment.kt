/*
 * A dialog that cannot be cancelled, in which the user picks a rating of one to five stars and
 * hands it to the hosting MainActivity. onCreateView inflates the layout with no title bar.
 * onViewCreated then collects the five star views in order, draws them and wires the listeners.
 * Tapping star i sets the rating to i + 1 and redraws the stars. The rate button submits only once
 * a star has been chosen, while cancel and later simply dismiss.
 */
package com.velbetra.reader.view.page

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.velbetra.reader.MainActivity
import com.velbetra.reader.R

class RateDialogFragment : DialogFragment(){

    private lateinit var controller: MainActivity
    /**
     * Star views in on-screen order, so list index i stands for a rating of i + 1.
     */
    private var stars: ArrayList<ImageView?>? = null
    /**
     * 0 means no star has been chosen yet; star taps set it to a value from 1 to 5.
     */
    private var rating: Int = 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Back presses and taps outside the dialog do nothing, so only the three buttons close it.
        this.isCancelable = false

        controller = activity as MainActivity
        stars = ArrayList()
        stars!!.add(requireView().findViewById(R.id.star0ImageView))
        stars!!.add(requireView().findViewById(R.id.star1ImageView))
        stars!!.add(requireView().findViewById(R.id.star2ImageView))
        stars!!.add(requireView().findViewById(R.id.star3ImageView))
        stars!!.add(requireView().findViewById(R.id.star4ImageView))

        // Must run after the list is filled; with rating 0, every star is drawn as a border.
        updateComponents()
        addListeners()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A window feature has to be requested before the dialog's content is set, which is why
        // this happens here rather than in onViewCreated.
        dialog?.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.rate_layout, container)
    }

    private fun updateComponents() {
        for (i in stars!!.indices) {
            // A star is filled when its index is below the rating; rating 3 fills indices 0, 1 and
            // 2 and leaves 3 and 4 as borders.
            stars!![i]?.setImageResource(if (i < rating) R.drawable.ic_star else R.drawable.ic_star_border)
        }
    }

    private fun addListeners() {
        val cancelRateTextView = requireView().findViewById<TextView>(R.id.cancelButton)
        cancelRateTextView.setOnClickListener { dismiss() }

        val laterRateButton = requireView().findViewById<Button>(R.id.laterButton)
        laterRateButton.setOnClickListener { dismiss() }

        val rateRateButton = requireView().findViewById<Button>(R.id.rateButton)
        rateRateButton.setOnClickListener {
            // Submitting with no star chosen shows a toast and leaves the dialog open.
            if (rating == 0) {
                Toast.makeText(controller, R.string.rating_item_1, Toast.LENGTH_SHORT).show()
            } else {
                controller.rate(rating)
                dismiss()
            }
        }
        for (i in stars!!.indices) {
            stars!![i]?.setOnClickListener {
                // Index 0 gives rating 1 and index 4 gives rating 5; tapping the same star again
                // keeps the same rating.
                rating = i + 1
                updateComponents()
            }
        }
    }
}
