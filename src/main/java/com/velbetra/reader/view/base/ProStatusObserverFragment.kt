/*
 * Fragment base that, while resumed, registers a listener on the controller and passes each change
 * on to onProStatusChanged as a Boolean.
 */
package com.velbetra.reader.view.base

import com.velbetra.reader.model.OnPropertyChangeListener

/**
 * A simple [Fragment] subclass.
 */
abstract class ProStatusObserverFragment : BaseFragment() {
    private var proStatusListener: OnPropertyChangeListener? = null

    override fun onResume() {
        super.onResume()
        enableProStatusListener()
    }

    override fun onPause() {
        disableProStatusListener()
        super.onPause()
    }

    private fun enableProStatusListener() {

        // The listener is built once and reused on every later resume.
        if (proStatusListener == null) {
            proStatusListener = object : OnPropertyChangeListener {
                override fun onChanged(newItem: Any?) {
                    onProStatusChanged(newItem as Boolean)
                }
            }
        }

        // This assignment replaces whatever listener the controller held before.
        this.controller.isProAccountListener = proStatusListener
    }

    private fun disableProStatusListener() {
    }

    protected abstract fun onProStatusChanged(newItem: Boolean)
}
