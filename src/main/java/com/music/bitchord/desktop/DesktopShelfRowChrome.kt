/*
 * Wraps a horizontally scrolling lazy row with desktop scroll controls: mouse drag, hover-gated
 * ticks from DesktopHorizontalScroll, and left and right arrow buttons. The row and all these
 * controls share one LazyListState, and every scroll runs as a coroutine on a single remembered
 * scope. Hover state both starts the tick collection and feeds the flag passed to each arrow.
 */
package com.music.bitchord.desktop

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.music.valdetec.ui.components.ShelfRowChrome
import com.music.bitchord.ui.icons.BitChordIcons

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

object DesktopShelfRowChrome : ShelfRowChrome {
    @Composable
    override fun Wrap(state: LazyListState, row: @Composable () -> Unit) {
        val scope = rememberCoroutineScope()
        val interaction = remember { MutableInteractionSource() }
        val hovered by interaction.collectIsHoveredAsState()
        // The effect restarts whenever hovered changes, so leaving the row cancels the running
        // collect and ticks only scroll the row under the pointer. Each tick moves dir * 90 px;
        // for example, a dir of -1 scrolls 90 px backward.
        LaunchedEffect(hovered) {
            if (!hovered) return@LaunchedEffect
            DesktopHorizontalScroll.ticks.collect { dir -> state.scrollBy(dir * 90f) }
        }
        // The drag delta is negated, so dragging the content rightward scrolls toward the start,
        // and each delta launches its own scrollBy.
        Box(
            Modifier
                .fillMaxWidth()
                .hoverable(interaction)
                .draggable(
                    state = rememberDraggableState { scope.launch { state.scrollBy(-it) } },
                    orientation = Orientation.Horizontal,
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // The row is placed first so that both arrows are drawn on top of it inside the Box.
            row()
            DesktopShelfArrow(
                Alignment.CenterStart,
                Icons.Rounded.ChevronLeft,
                DesktopStrings.get("d_scroll_left", "Desplazar a la izquierda"),
                hovered && state.canScrollBackward,
            ) { wrapPage(state, scope, forward = false) }
            DesktopShelfArrow(
                Alignment.CenterEnd,
                BitChordIcons.chevronRight,
                DesktopStrings.get("d_scroll_right", "Desplazar a la derecha"),
                hovered && state.canScrollForward,
            ) { wrapPage(state, scope, forward = true) }
        }
    }

    /** Animates one page of horizontal movement for the arrow buttons. */
    private fun wrapPage(state: LazyListState, scope: CoroutineScope, forward: Boolean) {
        // The page is the visible width from layout info minus 120: a viewport of 800 px gives a
        // page of 680, while any viewport up to 240 px gives 120.
        val info = state.layoutInfo
        val viewport = info.viewportEndOffset - info.viewportStartOffset
        val page = (viewport - 120).coerceAtLeast(120) // viewport minus 120 px, but never less than 120
        // The scroll is launched on the composition scope, so the click handler returns at once,
        // and the sign picks the direction.
        scope.launch { state.animateScrollBy(if (forward) page.toFloat() else -page.toFloat()) }
    }
}
