package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.addToPlaylist
import com.music.bitchord.data.createPlaylistFetch
import com.music.bitchord.data.deletePlaylist
import com.music.bitchord.data.model.HomeShelf
import com.music.bitchord.data.model.LibraryPage
import com.music.bitchord.data.model.LikeStatus
import com.music.bitchord.data.model.PlaylistPrivacy
import com.music.bitchord.data.model.ShelfItem
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.UiState
import com.music.bitchord.data.rate
import com.music.bitchord.data.removeFromPlaylist
import com.music.bitchord.data.renamePlaylist
import com.music.valdetec.desktop.DesktopExternalLinks
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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

/** Shows the library loading and syncs it again. */
internal fun reloadLibrary(libraryState: MutableState<UiState<LibraryPage>>, sessionRevision: MutableState<Int>) {
    libraryState.value = UiState.Loading
    sessionRevision.value++
}

/** The sidebar's playlists: signed in, the account's own, kept for the next start. */
internal suspend fun loadPlaylists(persistence: DesktopPersistence, playlists: MutableState<List<DesktopPlaylist>>) {
    if (!DesktopYouTubeAuth.isSignedIn()) return
    DesktopSearchClient.userPlaylists().onSuccess {
        playlists.value = it
        withContext(Dispatchers.IO) { persistence.savePlaylists(it) }
    }
}

/** The library's Playlists shelf with [edit] applied, so the library shows an edit at once. */
private fun editLibraryPlaylists(libraryState: MutableState<UiState<LibraryPage>>, edit: (List<ShelfItem>) -> List<ShelfItem>) {
    val page = (libraryState.value as? UiState.Success)?.data ?: return
    val title = YtMusicRepository.LIBRARY_FEEDS.first().first
    val shelves = if (page.shelves.any { it.title == title }) page.shelves else listOf(HomeShelf(title, emptyList())) + page.shelves
    libraryState.value = UiState.Success(page.copy(shelves = shelves.map { if (it.title == title) it.copy(items = edit(it.items)) else it }))
}

/** Runs a playlist edit: the spinner while it runs, its error in the dialog, and on success [done] then the dialogs close. */
private fun playlistEdit(
    scope: CoroutineScope,
    overlays: DesktopOverlays,
    playlistTarget: MutableState<Song?>,
    playlistError: MutableState<String?>,
    playlistBusy: MutableState<Boolean>,
    label: String,
    edit: suspend () -> Unit,
    done: () -> Unit,
) {
    if (playlistBusy.value) return
    playlistBusy.value = true
    playlistError.value = null
    scope.launch {
        DesktopSearchClient.call(label) { edit() }
            .onSuccess { done(); valdeTecDesktopAppClosePlaylistDialogs(overlays, playlistTarget, playlistError, playlistBusy) }
            .onFailure { playlistError.value = it.message ?: "No se pudo cambiar la lista"; playlistBusy.value = false }
    }
}

/** Creates the playlist [name] on the account, with the song the dialogs were opened for, if any; it shows at once. */
internal fun valdeTecDesktopAppCreatePlaylist(
    persistence: DesktopPersistence,
    scope: CoroutineScope,
    playlistTarget: MutableState<Song?>,
    playlists: MutableState<List<DesktopPlaylist>>,
    overlays: DesktopOverlays,
    playlistError: MutableState<String?>,
    playlistBusy: MutableState<Boolean>,
    libraryState: MutableState<UiState<LibraryPage>>,
    libraryStale: MutableState<Boolean>,
    name: String,
    privacy: PlaylistPrivacy,
) {
    if (name.isBlank()) return
    val song = playlistTarget.value
    var id = ""
    playlistEdit(scope, overlays, playlistTarget, playlistError, playlistBusy, "createPlaylist", {
        id = YtMusicRepository.createPlaylistFetch(name.trim(), privacy, videoIds = listOfNotNull(song?.videoId))
    }) {
        playlists.value = listOf(DesktopPlaylist(id, name.trim(), song?.thumbnailUrl)) + playlists.value
        persistence.savePlaylists(playlists.value)
        editLibraryPlaylists(libraryState) { listOf(ShelfItem(name.trim(), null, song?.thumbnailUrl, null, "VL$id")) + it }
        libraryStale.value = true
        if (song != null) DesktopPlayerHost.messages.value = "Añadida a ${name.trim()}"
    }
}

/** Adds the song the dialog was opened for to [playlist]; the dialog closes at once and the player tells how it went. */
internal fun valdeTecDesktopAppAddToPlaylist(
    persistence: DesktopPersistence,
    playlistTarget: MutableState<Song?>,
    playlists: MutableState<List<DesktopPlaylist>>,
    playlist: DesktopPlaylist,
) {
    val song = playlistTarget.value ?: return
    playlistTarget.value = null
    DesktopSearchClient.scope.launch {
        DesktopSearchClient.call("addToPlaylist") { YtMusicRepository.addToPlaylist(playlist.id, listOf(song.videoId)) }
            .onSuccess {
                // The playlist edited last goes first, with artwork once it has a song.
                val edited = playlist.copy(thumbnailUrl = playlist.thumbnailUrl ?: song.thumbnailUrl)
                playlists.value = listOf(edited) + playlists.value.filter { it.id != playlist.id }
                persistence.savePlaylists(playlists.value)
                DesktopPlayerHost.messages.value = "Añadida a ${playlist.title}"
            }
            .onFailure { DesktopPlayerHost.messages.value = it.message ?: "No se pudo añadir a ${playlist.title}" }
    }
}

internal fun valdeTecDesktopAppRenameOpenPlaylist(
    scope: CoroutineScope,
    openedCollection: MutableState<DesktopCollection?>,
    playlistBusy: MutableState<Boolean>,
    playlistError: MutableState<String?>,
    libraryState: MutableState<UiState<LibraryPage>>,
    overlays: DesktopOverlays,
    playlistTarget: MutableState<Song?>,
    libraryStale: MutableState<Boolean>,
    name: String,
) {
    val collection = openedCollection.value ?: return
    if (name.isBlank()) return
    playlistEdit(scope, overlays, playlistTarget, playlistError, playlistBusy, "renamePlaylist", {
        YtMusicRepository.renamePlaylist(collection.browseId.removePrefix("VL"), name.trim())
    }) {
        openedCollection.value?.takeIf { it.browseId == collection.browseId }?.let { openedCollection.value = it.copy(title = name.trim()) }
        editLibraryPlaylists(libraryState) { items -> items.map { if (it.browseId == collection.browseId) it.copy(title = name.trim()) else it } }
        libraryStale.value = true
    }
}

/** Deletes the open playlist, once confirmed; its page closes. */
internal fun deleteOpenPlaylist(
    scope: CoroutineScope,
    openedCollection: MutableState<DesktopCollection?>,
    playlistBusy: MutableState<Boolean>,
    playlistError: MutableState<String?>,
    overlays: DesktopOverlays,
    playlistTarget: MutableState<Song?>,
    libraryState: MutableState<UiState<LibraryPage>>,
    libraryStale: MutableState<Boolean>,
) {
    val collection = openedCollection.value ?: return
    playlistEdit(scope, overlays, playlistTarget, playlistError, playlistBusy, "deletePlaylist", {
        YtMusicRepository.deletePlaylist(collection.browseId.removePrefix("VL"))
    }) {
        if (openedCollection.value?.browseId == collection.browseId) openedCollection.value = null
        editLibraryPlaylists(libraryState) { items -> items.filter { it.browseId != collection.browseId } }
        libraryStale.value = true
    }
}

/** Closes every playlist dialog and forgets what they were opened for. */
internal fun valdeTecDesktopAppClosePlaylistDialogs(
    overlays: DesktopOverlays,
    playlistTarget: MutableState<Song?>,
    playlistError: MutableState<String?>,
    playlistBusy: MutableState<Boolean>,
) {
    overlays.createPlaylist = false
    overlays.renamePlaylist = false
    overlays.deletePlaylist = false
    playlistTarget.value = null
    playlistError.value = null
    playlistBusy.value = false
}
