/*
 * Runs DesktopSourceRegistry.firstSubstitute over the better adapters and returns null if it has
 * not finished within 90,000 ms.
 */
package com.music.bitchord.desktop

import com.music.bitchord.data.model.Song
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun betterThanTimeout(better: List<DesktopSourceRegistry.SourceAdapter>, song: Song, quality: String): DesktopStream? = withTimeoutOrNull(90_000) {
        DesktopSourceRegistry.firstSubstitute(better, song, quality)
    }
