/*
 * Fragment base that shows the activity's search item while resumed and routes query text and
 * close events to itself.
 */
package com.velbetra.reader.view.base

import androidx.appcompat.widget.SearchView

/**
 * A simple [Fragment] subclass.
 */
abstract class SearchFragment : ProStatusObserverFragment(), SearchView.OnQueryTextListener,
    SearchView.OnCloseListener{

    override fun onPause() {
        // Any exception here, such as a null search item or view, is swallowed so that
        // super.onPause still runs.
        try {
            controller.searchItem!!.setVisible(false)
            controller.searchView!!.setOnQueryTextListener(null)
            controller.searchView!!.setOnCloseListener(null)
        } catch (ex: Exception) {
        }

        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // This runs only when the search item exists; onPause clears both listeners again.
        if (controller.searchItem != null) {
            //need to show search bar and apply change text listener
            controller.searchItem!!.setVisible(true)
            controller.searchView!!.setOnQueryTextListener(this)
            controller.searchView!!.setOnCloseListener(this)
        }
    }
}
