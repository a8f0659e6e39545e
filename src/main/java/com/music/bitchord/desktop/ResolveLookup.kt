/*
 * Searches the higher adapters through DesktopSourceRegistry.firstSubstitute with no time limit
 * and returns its result directly.
 */
package com.music.bitchord.desktop

import com.music.bitchord.data.model.Song

internal suspend fun resolveLookup(higher: List<DesktopSourceRegistry.SourceAdapter>, song: Song, quality: String): DesktopStream? = DesktopSourceRegistry.firstSubstitute(higher, song, quality)
