/* Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics-ktx), which no registry here serves: only the members the app calls. */
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log

/**
 * Writes each event and its parameters to the log instead of sending them.
 */
class FirebaseAnalytics {

    fun logEvent(name: String, params: Bundle?) {
        Log.i("FirebaseAnalytics", "$name " + params?.keySet()?.joinToString { "$it=${params.getString(it)}" })
    }

    object Event {
        const val SELECT_ITEM = "select_item"
        const val VIEW_ITEM = "view_item"
    }

    object Param {
        const val ITEM_CATEGORY = "item_category"
        const val ITEM_NAME = "item_name"
    }
}
