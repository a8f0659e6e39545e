package com.music.bitchord.desktop

import com.music.bitchord.data.model.Song

/**
 * Same race as resolveLookup, with no timeout.
 */
internal suspend fun upgradeFirstSubstitute(better: List<DesktopSourceRegistry.SourceAdapter>, song: Song, quality: String): DesktopStream? = DesktopSourceRegistry.firstSubstitute(better, song, quality)
