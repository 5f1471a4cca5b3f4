/*
 * Adds no behaviour to DrawerLayout; its three constructors forward to it so the view can be built
 * in code or inflated from XML.
 */
package com.velbetra.reader.view.base

import android.content.Context
import android.util.AttributeSet
import androidx.drawerlayout.widget.DrawerLayout

/**
 * The main screen's navigation drawer.
 */
class CustomDrawerLayout : DrawerLayout {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
}
