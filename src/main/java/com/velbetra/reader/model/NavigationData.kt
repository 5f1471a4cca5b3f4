/*
 * A mutable holder that pairs a data string and a locale with a view state type.
 */
package com.velbetra.reader.model

import com.velbetra.reader.viewstate.ViewStateEnum

class NavigationData(var data: String, var locale: String, var type: ViewStateEnum)
