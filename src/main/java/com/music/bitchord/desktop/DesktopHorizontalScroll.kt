package com.music.bitchord.desktop

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/** Sideways wheel steps for the hovered shelf. Compose's rows take the sideways wheel themselves here, so no step is sent. */
object DesktopHorizontalScroll {
    val ticks: Flow<Int> = emptyFlow()

    /** Hooks the wheel at start; with no step to send there is nothing to hook. */
    fun install() {}
}
