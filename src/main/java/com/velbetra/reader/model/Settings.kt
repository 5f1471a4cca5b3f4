/*
 * Stores the reader's font scale in a private "settings" preferences file. Each read goes to
 * preferences, and the value defaults to 1.
 */
package com.velbetra.reader.model

import android.content.Context
import android.content.SharedPreferences

class Settings(context: Context) {
    val PREFS_FILENAME = "settings"
    val prefs: SharedPreferences = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
    val FONT_SCALE = "FONT_SCALE"

    var fontScale: Float
    get() {
        return prefs.getFloat(FONT_SCALE, 1f)
    }
    set(f) {
        // apply updates memory at once and writes to disk in the background, so a read right after
        // this already sees the new value.
        prefs.edit().putFloat(FONT_SCALE, f).apply()
    }
}
