/*
 * Sizes an image view so its drawable spans MainActivity.SCREEN_WIDTH, with the height scaled by
 * the drawable's own proportions, and loads drawables by resource name through update.
 */
package com.velbetra.reader.view.base.autofit

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.velbetra.reader.MainActivity

class AutoFittedImageView : AppCompatImageView {
    constructor(context: Context): super(context) {
        setup()
    }

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        setup()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int): super(context, attrs, defStyle)  {
        setup()
    }

    fun setup() {
    }

    // Stretches the image to the full screen width, keeping the drawable's aspect ratio
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Edit-mode previews and empty views use normal measuring; otherwise both specs are
        // EXACTLY, e.g. width 1080 with a 540x300 drawable gives 1080 / 540 * 300 = 600.
        if (!isInEditMode && drawable != null) {
            val width = MainActivity.SCREEN_WIDTH
            val height = width / drawable.intrinsicWidth * drawable.intrinsicHeight
            super.onMeasure(MeasureSpec.makeMeasureSpec(width.toInt(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height.toInt(), MeasureSpec.EXACTLY))
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    fun update(imgSource: String) {
        // The name is looked up among this package's drawables, and the view is made visible
        // before the image is set.
        val resId = resources.getIdentifier(imgSource, "drawable", context.packageName)
        this@AutoFittedImageView.visibility = View.VISIBLE
        setImageResource(resId)
    }
}
