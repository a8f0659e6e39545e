package com.music.valdetec.desktop

/** Library layout: list vs grid. */
enum class DesktopLibraryView { LIST, GRID }
