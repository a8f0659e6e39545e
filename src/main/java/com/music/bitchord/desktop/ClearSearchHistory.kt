/*
 * Adapts search-history clearing into a plain no-argument callback.
 */
package com.music.bitchord.desktop

internal class ClearSearchHistory(
    private val history: DesktopSearchHistory,
) : () -> Unit {
    override fun invoke() = history.clear()
}
