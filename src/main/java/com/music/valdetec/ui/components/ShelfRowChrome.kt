package com.music.valdetec.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable

/** Envolcall de cel·la d'un shelf. [state] és la [LazyListState] del shelf.
    [NoShelfRowChrome] no afegeix res. */
fun interface ShelfRowChrome {
    /**
     * Implementations decide where row is emitted. NoShelfRowChrome emits it with nothing added.
     */
    @Composable
    fun Wrap(state: LazyListState, row: @Composable () -> Unit)
}
