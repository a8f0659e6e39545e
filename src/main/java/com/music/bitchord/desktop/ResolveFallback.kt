/*
 * Asks the given adapter to resolve the song at the quality and turns a failed Result into null.
 */
package com.music.bitchord.desktop

import com.music.bitchord.data.model.Song

internal suspend fun resolveFallback(youtube: DesktopSourceRegistry.SourceAdapter, song: Song, quality: String): DesktopStream? = youtube.resolve(song, quality).getOrNull()
