/*
 * Looks up a URL's text through lyricsGet inside its own coroutine scope.
 */
package com.music.valdetec.data.lyrics

import kotlinx.coroutines.coroutineScope

suspend fun LyricsRepository.SharedDocuments.get(url: String): String? =
    coroutineScope { lyricsGet(url) }
