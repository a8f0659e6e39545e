/*
 * Enumerates four library orderings: title in both directions, date added and date modified.
 */
package com.music.valdetec.desktop

enum class DesktopLibrarySort { TITLE_ASC, TITLE_DESC, DATE_ADDED, DATE_MODIFIED }
