/*
 * A single-method callback that receives a new value, which may be null.
 */
package com.velbetra.reader.model

interface OnPropertyChangeListener {
    fun onChanged(newItem: Any?)
}
