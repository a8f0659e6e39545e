/*
 * Shelf row chrome that draws the row unchanged and ignores the list state.
 */
package com.music.valdetec.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable

internal object NoShelfRowChrome : ShelfRowChrome {
    @Composable override fun Wrap(state: LazyListState, row: @Composable () -> Unit) { row() }
}
