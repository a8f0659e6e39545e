/*
 * Converts the clicked row's one-based rank into a zero-based index for onClick.
 */
package com.music.bitchord.desktop

class DesktopChartRowClick(private val onClick: (Int) -> Unit, private val row: DesktopReplayRow) : () -> Unit {
    override fun invoke() = onClick(row.rank - 1)
}
