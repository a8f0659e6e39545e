/*
 * Adapts openShelfItem into a two-argument (ShelfItem, String?) -> Unit function value, binding
 * sixteen holders of shared state at construction. Each call passes those holders by name,
 * together with the item and the title. The title is forwarded without any check or default, so a
 * null title reaches openShelfItem as null. Nothing is cached between calls.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState

import com.music.bitchord.data.model.ArtistPage
import com.music.bitchord.data.model.HomeShelf
import com.music.bitchord.data.model.ShelfItem
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.UiState

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

/**
 * The holders are kept as references, so several handlers built from the same instances all act on
 * one shared state.
 */
internal class OpenShelfItemHandler(
    private val homeState: MutableState<UiState<List<HomeShelf>>>,
    private val liveQueue: MutableState<DesktopQueue>,
    private val preShuffleOrder: MutableState<List<String>?>,
    private val persistence: DesktopPersistence,
    private val playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>,
    private val partySyncHolder: Array<DesktopPartySync?>,
    private val scope: CoroutineScope,
    private val selectedSong: MutableState<Song?>,
    private val history: MutableState<List<Song>>,
    private val overlays: DesktopOverlays,
    private val openedArtist: MutableState<DesktopArtistTarget?>,
    private val artistState: MutableState<UiState<ArtistPage>>,
    private val openedCollection: MutableState<DesktopCollection?>,
    private val artistReloads: MutableState<Int>,
    private val collectionError: MutableState<String?>,
    private val collectionReloads: MutableState<Int>,
) : (ShelfItem, String?) -> Unit {

    /**
     * The handler passes playbackEngine and partySyncHolder as containers, so openShelfItem sees
     * whatever they hold when the call is made.
     */
    override fun invoke(item: ShelfItem, title: String?) = openShelfItem(
        homeState = homeState,
        liveQueue = liveQueue,
        preShuffleOrder = preShuffleOrder,
        persistence = persistence,
        playbackEngine = playbackEngine,
        partySyncHolder = partySyncHolder,
        scope = scope,
        selectedSong = selectedSong,
        history = history,
        overlays = overlays,
        openedArtist = openedArtist,
        artistState = artistState,
        openedCollection = openedCollection,
        artistReloads = artistReloads,
        collectionError = collectionError,
        collectionReloads = collectionReloads,
        item = item,
        title = title,
    )
}
