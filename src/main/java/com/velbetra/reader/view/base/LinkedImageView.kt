/*
 * Image view that carries a url string, read in the attribute-set constructors from index 0 of the
 * AppCompatImageView styleable array.
 */
package com.velbetra.reader.view.base

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

import com.velbetra.reader.R

class LinkedImageView : AppCompatImageView {

    /**
     * Stays empty when the view is built without attributes or when the attribute is absent.
     */
    var url: String = ""

    constructor(context: Context) : super(context) {
        setup()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setup()
        val array = context.obtainStyledAttributes(
            attrs,
            R.styleable.AppCompatImageView, 0, 0
        )
        // The finally block recycles the typed array even when reading it fails, as TypedArray
        // requires.
        try {
            url = array.getString(0) ?: ""
        } finally {
            array.recycle()
        }
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        setup()
        val array = context.obtainStyledAttributes(
            attrs,
            R.styleable.AppCompatImageView, 0, 0
        )
        try {
            url = array.getString(0) ?: ""
        } finally {
            array.recycle()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

    }

    /**
     * Every constructor calls this first, before any attributes are read.
     */
    fun setup() {

    }
}
