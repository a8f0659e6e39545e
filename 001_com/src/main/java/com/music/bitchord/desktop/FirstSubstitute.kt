package com.music.bitchord.desktop

import com.music.bitchord.data.model.Song
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.selects.select

internal suspend fun firstSubstitute(sources: List<DesktopSourceRegistry.SourceAdapter>, song: Song, quality: String): DesktopStream? = coroutineScope {
		// Try every source at once; the first to find it wins.
		val running = sources.map { async { DesktopSourceRegistry.openBest(it, song, quality) } }.toMutableList()
		try {
			while (running.isNotEmpty()) {
				// Whichever deferred finishes first is picked; one that yields null is dropped and
				// the rest keep racing.
				val done = select { running.forEach { d -> d.onAwait { d } } }
				running.remove(done)
				done.await()?.let { win ->
					running.forEach { it.cancel() }
					return@coroutineScope win
				}
			}
			// Reached only when every source gave null; an empty list returns null at once.
			null
		} finally {
			// Also stops the remaining lookups when an exception or cancellation leaves the loop.
			running.forEach { it.cancel() }
		}
	}
