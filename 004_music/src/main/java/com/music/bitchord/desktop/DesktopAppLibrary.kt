package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.LikeStatus
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.rate
import com.music.bitchord.data.removeFromPlaylist
import com.music.valdetec.desktop.DesktopExternalLinks
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Hands [song] to the menu that the page on show keeps in [pageMenu]; a page with none ignores it. */
internal fun valdeTecDesktopAppOpenMenu(pageMenu: MutableState<((Song) -> Unit)?>, song: Song) {
    pageMenu.value?.invoke(song)
}

internal fun shareSong(song: Song) = shareLink("https://music.youtube.com/watch?v=${song.videoId}")

/** The YouTube Music link of an album or playlist page. */
internal fun collectionLink(collection: DesktopCollection): String =
    if (collection.browseId.startsWith("VL")) "https://music.youtube.com/playlist?list=${collection.browseId.removePrefix("VL")}"
    else "https://music.youtube.com/browse/${collection.browseId}"

/** Copies [link] and tells the player's user; where no clipboard can be had, the message hands on the link itself. */
internal fun shareLink(link: String) {
    DesktopPlayerHost.messages.value = DesktopExternalLinks.copy(link).fold({ "Enlace copiado" }, { "No se pudo copiar el enlace: $link" })
}

/**
 * Likes [song], or unlikes it when liked: here, in the WiwyMusic favourites and, signed in, on YouTube Music, so that
 * the syncs, which only add, do not bring an unliked song back.
 */
internal fun toggleLike(scope: CoroutineScope, likedIds: MutableState<Set<String>>, song: Song) {
    val like = song.videoId !in likedIds.value
    likedIds.value = if (like) likedIds.value + song.videoId else likedIds.value - song.videoId
    scope.launch {
        runCatching { WiwyAccount.favorite(song, like) }.onFailure { DesktopPlayerHost.messages.value = it.message }
        if (DesktopYouTubeAuth.isSignedIn()) {
            DesktopSearchClient.call("rate") { YtMusicRepository.rate(song.videoId, if (like) LikeStatus.LIKE else LikeStatus.INDIFFERENT) }
                .onFailure { DesktopPlayerHost.messages.value = it.message }
        }
    }
}

/** The song menu's entries for [song]: the page's own ([extra]) come last. Downloads add theirs here. */
internal fun songMenuEntries(
    scope: CoroutineScope,
    likedIds: MutableState<Set<String>>,
    playlistTarget: MutableState<Song?>,
    song: Song,
    extra: List<DesktopMenuEntry> = emptyList(),
): List<DesktopMenuEntry> = buildList {
    if (DesktopYouTubeAuth.isSignedIn()) add("Añadir a la lista" to { playlistTarget.value = song })
    add((if (song.videoId in likedIds.value) "Quitar me gusta" else "Me gusta") to { toggleLike(scope, likedIds, song) })
    add("Compartir" to { SongActionsShareAction(song) })
    addAll(extra)
}

/** Takes [song] out of the open playlist at once; a failed removal puts it back and says why. */
internal fun removeFromOpenPlaylist(scope: CoroutineScope, openedCollection: MutableState<DesktopCollection?>, song: Song) {
    val collection = openedCollection.value ?: return
    val setVideoId = song.setVideoId ?: return
    openedCollection.value = collection.copy(songs = collection.songs.filter { it.setVideoId != setVideoId })
    scope.launch {
        DesktopSearchClient.call("removeFromPlaylist") {
            YtMusicRepository.removeFromPlaylist(collection.browseId.removePrefix("VL"), listOf(song.videoId to setVideoId))
        }.onFailure { error ->
            openedCollection.value?.takeIf { it.browseId == collection.browseId }?.let { openedCollection.value = it.copy(songs = collection.songs) }
            DesktopPlayerHost.messages.value = error.message ?: "No se pudo quitar de la lista"
        }
    }
}
