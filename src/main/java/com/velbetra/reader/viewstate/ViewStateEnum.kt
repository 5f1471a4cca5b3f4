/*
 * The screens, plus an EXIT action, that ViewStateController switches between.
 */
package com.velbetra.reader.viewstate

enum class ViewStateEnum {
    PRIVACY_POLICY,
    CONTENT,
    BOOK_PAGE,
    EXIT,
    SPLASH
}
