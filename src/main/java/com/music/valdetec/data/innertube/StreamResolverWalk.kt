/*
 * Resolves a video's stream by delegating straight to StreamResolver.resolveUncached.
 */
package com.music.valdetec.data.innertube

internal suspend fun walk(videoId: String): StreamResolver.Stream = StreamResolver.resolveUncached(videoId)
