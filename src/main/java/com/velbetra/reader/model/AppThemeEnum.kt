/*
 * Lists the two app theme values, WHITE and BLACK.
 */
package com.velbetra.reader.model

enum class AppThemeEnum {
    WHITE, BLACK
}
