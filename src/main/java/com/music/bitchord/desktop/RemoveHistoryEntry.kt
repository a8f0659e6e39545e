/*
 * Adapts removing one search-history entry into a (String) -> Unit callback.
 */
package com.music.bitchord.desktop

internal class RemoveHistoryEntry(
    private val history: DesktopSearchHistory,
) : (String) -> Unit {
    override fun invoke(entry: String) = history.remove(entry)
}
