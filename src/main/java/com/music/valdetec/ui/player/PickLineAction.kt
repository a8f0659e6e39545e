/*
 * Callback that hands its fixed line index to onPickLine when invoked.
 */
package com.music.valdetec.ui.player

internal class PickLineAction(
    private val onPickLine: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() = onPickLine(index)
}
