/*
 * Builds the desktop player's root composable and the navigation and playback helpers its handlers
 * call. ValdeTecDesktopApp creates every piece of UI state once, as remembered MutableStates, and
 * passes those states explicitly into remembered handler objects, which change them when the user
 * acts. Effects keyed on those states then load pages, sync the engine and publish playback, and
 * the layout reads them: title bar, sidebar, page area with overlays, optional side pane, and
 * dock. The engine is shared through a one-slot Ref and the party sync through a one-slot array
 * that a DisposableEffect fills, so handlers created before it ran still reach it. The top-level
 * functions below carry out navigation (back stack, destinations, artist and collection pages) and
 * start queues.
 */
package com.music.bitchord.desktop

import com.music.valdetec.desktop.DesktopLyrics
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.music.bitchord.data.innertube.InnertubeParser
import com.music.bitchord.data.model.ArtistPage
import com.music.bitchord.data.model.BrowseItem
import com.music.bitchord.data.model.BrowseType
import com.music.bitchord.data.model.HomeShelf
import com.music.bitchord.data.model.LibraryPage
import com.music.bitchord.data.model.MoodGenre
import com.music.bitchord.data.model.MoodGenreSection
import com.music.bitchord.data.model.SearchFilter
import com.music.bitchord.data.model.SearchResult
import com.music.bitchord.data.model.ShelfItem
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.UiState
import com.music.bitchord.ui.AppUi
import com.music.bitchord.ui.player.PartyUi
import com.music.bitchord.ui.player.NowPlayingScreen
import com.music.bitchord.ui.player.LyricsSidePanel
import com.music.bitchord.ui.player.PlayerSidePane
import com.music.valdetec.data.lyrics.LyricsSource
import com.music.valdetec.ui.player.PlayerPane
import com.music.valdetec.ui.player.PlayerPlatform
import com.music.valdetec.desktop.DesktopCanvasArtwork
import com.music.valdetec.desktop.DesktopDestination
import com.music.valdetec.desktop.DesktopMacMedia
import com.music.valdetec.desktop.DesktopEqualizerSettings
import com.music.valdetec.desktop.DesktopListenTogether
import com.music.valdetec.desktop.DesktopListenTogetherBadge
import com.music.valdetec.desktop.DesktopWindowVisibility
import com.music.valdetec.playback.PlaybackPosition
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Shorthand for a remembered state. The caller computes the argument on every recomposition, but
 * remember keeps only the value from the first composition, so later values of `initial` are
 * ignored.
 */
@Composable
private fun <T> rememberState(initial: T): MutableState<T> = remember { mutableStateOf(initial) }

/** The player behind the account gate: own title bar, sidebar of destinations and playlists, the page area. */
@Composable
fun ValdeTecDesktopApp(onExit: () -> Unit) {
    // remember is used here as a run-once block: the hosts are installed at first composition and
    // not again on recomposition.
    remember { AppUi.install(DesktopAppUiHost) }
    remember { PlayerPlatform.install(DesktopPlayerHost) }
    // Coroutines the handlers launch in this scope are cancelled when ValdeTecDesktopApp leaves
    // the composition.
    val scope = rememberCoroutineScope()
    val persistence = remember { DesktopPersistence() }
    val overlays = remember { DesktopOverlays() }
    // A snapshot list, so the back button's enabled flag in the title bar recomposes as entries
    // are pushed and popped.
    val navHistory = remember { mutableStateListOf<DesktopNavEntry>() }
    // A one-element array used as a mutable flag shared by reference between goBack and
    // observeNavigation; Compose does not observe it, so setting it triggers no recomposition.
    val navRestoring = remember { BooleanArray(1) }
    // A plain set, not state: LoadHome and LoadMoreHome both receive this same instance, so
    // whatever one records the other sees.
    val homeSeenTitles = remember { HashSet<String>() }
    val wiwyArtists = WiwyAccount.artists.collectAsState()
    // Read on each recomposition, but the remembered LoadHome and the start-up load capture the
    // owner as it was at first composition.
    val wiwyOwner = WiwyAccount.owner
    // Read when the app opens: with YouTube Music off as a source, home and explore stay empty.
    val youtubeSourceEnabled = remember { DesktopSources.youtubeEnabled.value }

    // The app opens on the listen-now page; every other page is chosen from here by the sidebar or
    // by links.
    val destination = rememberState(DesktopDestination.LISTEN_NOW)
    val openedArtist = rememberState<DesktopArtistTarget?>(null)
    val openedCollection = rememberState<DesktopCollection?>(null)
    val selectedMoodGenre = rememberState<MoodGenre?>(null)
    val libraryShowAll = rememberState<HomeShelf?>(null)
    val searchFocusRequested = rememberState(false)
    val collectionError = rememberState<String?>(null)
    // A counter whose only job is to be bumped: each increment restarts the collection-loading
    // effect keyed on it, even when the browse id stays the same.
    val collectionReloads = rememberState(0)
    val collectionLoadingMore = rememberState(false)
    val artistState = rememberState<UiState<ArtistPage>>(UiState.Loading)
    // Bumped like collectionReloads to restart the artist-loading effect for the same artist, as
    // the retry button and openArtist do.
    val artistReloads = rememberState(0)
    val moodGenreShelves = rememberState<UiState<List<HomeShelf>>>(UiState.Loading)
    val exploreState = rememberState<UiState<List<MoodGenreSection>>>(UiState.Loading)
    val exploreReloads = rememberState(0)
    val homeState = rememberState<UiState<List<HomeShelf>>>(UiState.Loading)
    val homeGeneration = rememberState(0)
    val homeIdentity = rememberState<String?>(null)
    val homeContinuation = rememberState<String?>(null)
    val homeLoadingMore = rememberState(false)
    val homeRecentsLoading = rememberState(false)
    val libraryState = rememberState<UiState<LibraryPage>>(UiState.Loading)
    val libraryStale = rememberState(false)
    // Each increment reruns the effects keyed on it: the signed-in check and home reload, the
    // remote history, and the library and playlist sync. The library tab bumps it too when its
    // data is stale.
    val sessionRevision = rememberState(0)
    // Starts from the locally saved playlists; the sync after each session revision and the
    // stale-library effect replace it with a freshly loaded list.
    val playlists = rememberState(persistence.playlists())
    val playlistTarget = rememberState<Song?>(null)
    val likedIds = rememberState(persistence.likedIds())
    val pageMenu = rememberState<((Song) -> Unit)?>(null)
    val playlistBusy = rememberState(false)
    val playlistError = rememberState<String?>(null)
    val likedSyncJob = rememberState<Job?>(null)
    val replayPeriod = rememberState(DesktopReplayPeriod.MONTH)
    val replaySummary = rememberState<DesktopReplaySummary?>(null)
    // The signed-in user's email, or an empty string with no session; it is recomputed on every
    // recomposition and only labels the Replay cards.
    val replayHolder = WiwyAccount.session.collectAsState().value?.email.orEmpty()
    // The value at first composition; the effect keyed on sessionRevision refreshes it after every
    // account change.
    val youtubeSignedIn = rememberState(DesktopYouTubeAuth.isSignedIn())
    val accounts = rememberState<List<DesktopGoogleAccount>>(emptyList())
    val activeAccountId = rememberState<String?>(null)
    val activeProfileId = rememberState<String?>(null)
    val signInBusy = rememberState<String?>(null)
    val browserSignInCompletion = rememberState<CompletableDeferred<Unit>?>(null)
    val remoteHistory = rememberState<List<Song>>(emptyList())
    val query = rememberState("")
    val searchTyping = rememberState(false)
    val searchLoading = rememberState(false)
    val searchCommitted = rememberState(false)
    val searchSuggestions = rememberState<List<String>>(emptyList())
    val searchTypeahead = rememberState<List<SearchResult>>(emptyList())
    val searchRows = rememberState<List<SearchResult>>(emptyList())
    val searchLoadingMore = rememberState(false)
    val searchScrollReset = rememberState(0)
    val searchError = rememberState<String?>(null)
    val searchFilter = rememberState(SearchFilter.SONGS)
    val selectedSong = rememberState<Song?>(null)
    val lyrics = rememberState<DesktopLyrics?>(null)
    val lyricsError = rememberState<String?>(null)
    val lyricsLoading = rememberState(false)
    // Seeded from the player settings and then kept in step by a collector started further down,
    // so the lyrics effect restarts when the setting flips.
    val syncedLyrics = rememberState(DesktopPlayerSettings.syncedLyrics.value)
    val lyricsLengthMs = rememberState(0L)
    val lyricsOnly = rememberState("")
    val lyricsProviders = DesktopLyricsClient.providerStates.collectAsState()
    // The queue saved in the last session is restored, and handlers write it back through
    // persistence as it changes.
    val liveQueue = rememberState(persistence.queue())
    val preShuffleOrder = rememberState<List<String>?>(null)
    val history = rememberState(persistence.history())
    val engine = remember { DesktopPlaybackEngine() }
    // Handlers receive this holder rather than the engine, so all of them read one shared slot.
    val playbackEngine = remember { Ref.ObjectRef<DesktopPlaybackEngine?>().apply { element = engine } }
    // The party sync is made once; the holder lets the queue and seek functions reach it.
    val partySyncHolder = remember { arrayOfNulls<DesktopPartySync>(1) }
    // Built once with the holders and states it needs; it reaches partySyncHolder only when the
    // DisposableEffect keyed on it runs after the first composition.
    val partySync = remember { DesktopPartySync(scope, playbackEngine, liveQueue, selectedSong, history, persistence) }
    val partyState = DesktopListenTogether.state.collectAsState()
    val playback = engine.state.collectAsState()
    // The state but its position, which moves many times a second: the app and the dock recompose on the rest.
    val track by remember { derivedStateOf(structuralEqualityPolicy()) { playback.value.copy(positionMs = 0, positionSampledAtNanos = 0) } }
    // Filled by collectPlaybackPosition; the dock, the now-playing screen and the lyrics panel
    // read position from it instead of from `track`.
    val playerPosition = remember { PlaybackPosition() }
    val message = DesktopPlayerHost.messages.collectAsState()
    val shuffle = rememberState(false)
    val repeatMode = rememberState(DesktopRepeatMode.OFF)
    val volume = rememberState(1f)
    val outputDevice = DesktopAudioDevices.selected.collectAsState()
    val animatedCanvas = remember { mutableStateOf(DesktopPlayerSettings.animatedCanvas.value) }
    val canvas = rememberState<DesktopCanvasArtwork?>(null)
    // The automix, crossfade, autoplay, speed, quality and other audio states below all come from
    // this one settings object backed by persistence.
    val audio = remember { DesktopAudioSettings(persistence) }
    val automix = audio.automix
    val crossfadeSeconds = audio.crossfadeSeconds
    val autoplay = audio.autoplay
    val eqEnabled = DesktopEqualizerSettings.enabled.collectAsState()
    val eqBalance = DesktopEqualizerSettings.balance.collectAsState()
    val eqGains = DesktopEqualizerSettings.gains.collectAsState()
    val eqMode = DesktopEqualizerSettings.mode.collectAsState()
    val eqPad = DesktopEqualizerSettings.padStep.collectAsState()
    val dontRepeatSuggestions = rememberState(true)
    val autoplaySeed = rememberState<String?>(null)
    val autoplayJob = rememberState<Job?>(null)
    // One lock shared by every autoplay path (next, toggle, queue refresh, party supplier check),
    // so their refills of the queue do not interleave.
    val partyAutoplayLock = remember { Mutex() }
    // A plain list, not state: the effect keyed on selectedSong appends each non-null selected
    // song, and autoplay handlers read it to avoid repeating suggestions.
    val sessionSongHistory = remember { mutableListOf<Song>() }
    val sleepTimerMinutes = DesktopSleepTimer.minutes.collectAsState()
    val sleepAfterTrack = DesktopSleepTimer.afterTrack.collectAsState()
    val sleepTimerTick = rememberState(0L)
    val downloads = rememberState(persistence.downloads())
    // A concurrent key set holding the ids being downloaded now, shared with DownloadSongHandler;
    // changing it does not recompose anything.
    val downloadInProgress = remember { ConcurrentHashMap.newKeySet<String>() }
    val downloadItems = DesktopDownloadQueue.items.collectAsState()
    val localSongs = rememberState<List<Song>>(emptyList())
    // Nothing raises it yet: a setting that changes the folder would.
    val localMusicRevision = rememberState(0)
    // The artist list instance seen at first composition; the favourite-artists effect compares
    // against it by identity so its first run does not load home a second time.
    val startArtists = remember { wiwyArtists.value }
    // Read on every recomposition; the song menu uses it to offer removing a download instead of
    // downloading.
    val downloadedIds = AppUi.host.downloadedIds()
    val downloadSongHandler = remember { DownloadSongHandler(downloadInProgress, downloads) }
    val downloadAll = remember { DownloadAll(downloads) }
    val settingsSession = rememberState(0)
    val availableUpdate = rememberState<DesktopUpdateChecker.UpdateInfo?>(null)
    val updateMessage = rememberState<String?>(null)
    val macUpdateJob = rememberState<Job?>(null)
    // Requests made before the app opened (in an earlier session) are not this user's manual check.
    val updateRequestsAtOpen = remember { WiwyAccount.updateRequest }

    // Handles the title bar's back button; it gets the same navigation states that `here` and
    // goBack work on.
    val goBackAction = remember {
        GoBackAction(
            navHistory, navRestoring, overlays, destination, openedArtist, openedCollection, selectedMoodGenre,
            libraryShowAll, collectionError, moodGenreShelves, artistState, artistReloads,
        )
    }
    // Receives every key event first, through onPreviewKeyEvent on the root column, before the
    // focused child sees it.
    val shortcuts = remember {
        DesktopShortcutHandler(
            overlays, selectedSong, partySync, playbackEngine, liveQueue, persistence, partySyncHolder, scope, history, repeatMode, autoplay,
            sessionSongHistory, dontRepeatSuggestions, autoplaySeed, autoplayJob, partyAutoplayLock, navHistory, navRestoring,
            destination, openedArtist, openedCollection, selectedMoodGenre, libraryShowAll, collectionError, moodGenreShelves,
            artistState, artistReloads,
        )
    }
    // Given to pointerInput on the root column, so pointer events anywhere in the window reach it.
    val backButton = remember {
        BackButtonHandler(
            navHistory, navRestoring, overlays, destination, openedArtist, openedCollection, selectedMoodGenre,
            libraryShowAll, collectionError, moodGenreShelves, artistState, artistReloads,
        )
    }
    val selectDestination = remember {
        SelectDestinationAction(
            overlays, libraryStale, libraryState, sessionRevision, openedArtist, openedCollection,
            selectedMoodGenre, libraryShowAll, searchFocusRequested, destination,
        )
    }
    val openShelfItem = remember {
        OpenShelfItemHandler(
            homeState, liveQueue, preShuffleOrder, persistence, playbackEngine, partySyncHolder, scope, selectedSong, history, overlays,
            openedArtist, artistState, openedCollection, artistReloads, collectionError, collectionReloads,
        )
    }
    val openLibraryItem = remember {
        OpenLibraryItemHandler(
            overlays, libraryStale, libraryState, sessionRevision, openedArtist, openedCollection, selectedMoodGenre,
            libraryShowAll, searchFocusRequested, destination, playlists, collectionError, homeState, liveQueue,
            preShuffleOrder, persistence, playbackEngine, partySyncHolder, scope, selectedSong, history, artistState, artistReloads, collectionReloads,
        )
    }
    val playNext = remember {
        PlayNextAction(
            liveQueue, persistence, playbackEngine, partySyncHolder, scope, selectedSong, history, repeatMode, autoplay, sessionSongHistory,
            dontRepeatSuggestions, autoplaySeed, autoplayJob, partyAutoplayLock,
        )
    }
    val playPrevious = remember { PlayPreviousAction(playbackEngine, partySyncHolder, liveQueue, persistence, scope, selectedSong, history) }
    val togglePlayPause = remember { TogglePlayPauseFromUserAction(partySync, playbackEngine) }
    // The five actions the MPRIS controller exposes; the native media controls below are given the
    // same five.
    val mprisController = remember {
        DesktopMprisController(PlayFromUserAction(playbackEngine, partySync), PauseFromUserAction(playbackEngine, partySync), togglePlayPause, playNext, playPrevious)
    }
    val seek = remember { SeekPlayerHandler(playbackEngine, partySyncHolder, playback) }
    val playQueueIndex = remember { PlayQueueIndexFunction(liveQueue, persistence, playbackEngine, partySyncHolder, scope, selectedSong, history) }
    val removeFromQueue = remember { RemoveFromQueueFunction(partySyncHolder, liveQueue, persistence) }
    val moveInQueue = remember { MoveInQueueFunction(partySyncHolder, liveQueue, persistence) }
    val clearQueue = remember { ClearQueueFunction(partySyncHolder, liveQueue, persistence) }
    // Shows or hides the side pane and stores the choice as the last player screen; a null pane is
    // stored as Main.
    val openPane: (PlayerPane?) -> Unit = remember {
        { pane -> overlays.sidePanel = pane; DesktopPlayerSettings.setLastPlayerScreen(pane ?: PlayerPane.Main) }
    }
    val subscribe = remember { ToggleSubscriptionAction(scope, openedArtist, artistState) }
    val setShuffle = remember { SetShuffleAction(persistence, partySyncHolder, shuffle, liveQueue, preShuffleOrder) }
    val cycleSleepTimer = remember { CycleSleepTimerAction(sleepAfterTrack, sleepTimerMinutes) }
    val openPlaylist = remember { OpenPlaylistAction(overlays, openedArtist, collectionError, openedCollection) }
    val openSettings = remember { OpenSettingsAction(overlays, settingsSession) }
    val setAutoplay = remember {
        AutoplayToggle(
            persistence, autoplay, autoplayJob, autoplaySeed, sessionSongHistory, scope, selectedSong, repeatMode,
            dontRepeatSuggestions, liveQueue, partyAutoplayLock, playbackEngine, history,
        )
    }
    val tray = remember { DesktopStatusNotifierController() }
    // Starts from whether a tray is available; the tray-icon effect keyed on this value updates
    // it.
    val trayIconEnabled = rememberState(tray.available)
    // macOS: while the window is hidden to the tray, the Dock shows no icon either.
    val hideDockIcon = !DesktopWindowVisibility.visible.collectAsState().value
    // Runs once at first composition: the tray menu gets the playback and navigation states it
    // acts on.
    remember {
        bindDesktopTrayMenu(
            selectedSong, partySync, playbackEngine, liveQueue, persistence, partySyncHolder, scope, history, repeatMode, autoplay,
            sessionSongHistory, dontRepeatSuggestions, autoplaySeed, autoplayJob, partyAutoplayLock, overlays, settingsSession,
        )
    }
    // Settings is opened as an overlay page through openSettings; every other tab is a
    // destination.
    val selectTab: (DesktopDestination) -> Unit = remember { { if (it == DesktopDestination.SETTINGS) openSettings() else selectDestination(it) } }
    val openMenu = remember { OpenSongMenu(pageMenu) }
    val removeFromPlaylist = remember { RemoveFromOpenPlaylistAction(scope, openedCollection) }
    val addToPlaylist = remember { AddToPlaylistFunction(persistence, playlistTarget, playlists) }
    val createPlaylist = remember {
        CreatePlaylistFunction(persistence, scope, playlistTarget, playlists, overlays, playlistError, playlistBusy, libraryState, libraryStale)
    }
    val renamePlaylist = remember {
        RenameOpenPlaylistFunction(scope, openedCollection, playlistBusy, playlistError, libraryState, overlays, playlistTarget, libraryStale)
    }
    val deletePlaylist = remember {
        deleteOpenPlaylistAction(scope, openedCollection, playlistBusy, playlistError, overlays, playlistTarget, libraryState, libraryStale)
    }
    val closePlaylistDialogs = remember { ClosePlaylistDialogsFunction(overlays, playlistTarget, playlistError, playlistBusy) }
    val reloadLibrary = remember { ReloadLibraryFirst(libraryState, sessionRevision) }
    val openMoodGenre = remember { OpenMoodGenre(selectedMoodGenre, moodGenreShelves) }
    val openArtistByName = remember { OpenArtistByName(scope, overlays, openedArtist, artistState, openedCollection, artistReloads) }
    // Binds the shared states to the top-level playSongs so pages can play a list with only the
    // songs and a start index.
    val playSongs: (List<Song>, Int) -> Unit = remember {
        { songs, index -> playSongs(liveQueue, preShuffleOrder, persistence, playbackEngine, partySyncHolder, scope, selectedSong, history, songs, index) }
    }
    val search = remember {
        SearchAction(
            overlays, scope, query, searchLoading, destination, searchTyping, searchSuggestions, searchTypeahead,
            searchCommitted, searchScrollReset, searchError, searchFilter, searchRows,
        )
    }
    val runSearch = remember {
        RunSearchAction(
            query, searchTyping, searchSuggestions, searchTypeahead, overlays, scope, searchLoading, destination,
            searchCommitted, searchScrollReset, searchError, searchFilter, searchRows,
        )
    }
    val editQuery = remember { EditQuery(query, searchTyping, searchCommitted, searchRows, searchError) }
    // Captures youtubeSourceEnabled and wiwyOwner as they were at first composition; the home
    // page's retry calls it.
    val loadHome = remember {
        LoadHome(youtubeSourceEnabled, homeSeenTitles, scope, homeState, homeGeneration, homeIdentity, homeContinuation, homeLoadingMore, homeRecentsLoading, wiwyOwner)
    }
    val loadMoreHome = remember { LoadMoreHome(scope, homeContinuation, homeLoadingMore, homeState, homeGeneration, homeSeenTitles) }
    val loadMoreCollection = remember { LoadMoreCollectionSongs(scope, openedCollection, collectionLoadingMore) }
    // Attached to the root column so the keyboard shortcuts have a focused target from the start.
    val focus = remember { FocusRequester() }
    // Kept here, so that coming back to home finds it where it was left.
    val homeList = rememberLazyListState()

    // With a tray, closing the window only hides it.
    DisposableEffect(trayIconEnabled.value) {
        // Rerun whenever the tray setting flips, so closing the window only hides it while a tray
        // icon is enabled.
        DesktopWindowVisibility.setKeepRunningWhenClosed(trayIconEnabled.value)
        KeepRunningDisposable()
    }
    DisposableEffect(Unit) { TrayDisposable(tray) }
    DisposableEffect(Unit) { PlaybackEngineDisposable(playbackEngine) }
    // partySync is remembered, so this runs once; filling the holder here is what lets the queue
    // and seek handlers reach the party sync.
    DisposableEffect(partySync) {
        partySyncHolder[0] = partySync
        PartySyncDisposable(partySync, partySyncHolder)
    }
    DisposableEffect(Unit) { MprisDisposable(mprisController) }
    // One controller is started on both the macOS and the Windows media bridges; each bridge has
    // its own disposable.
    DisposableEffect(Unit) {
        // macOS and Windows media controls, over each system's native library: the same five actions as MPRIS.
        val controller = DesktopMacMedia.Controller(PlayFromUserAction(playbackEngine, partySync), PauseFromUserAction(playbackEngine, partySync), togglePlayPause, playNext, playPrevious)
        DesktopMacMedia.start(controller)
        DesktopWindowsMedia.start(controller)
        MacMediaDisposable()
    }
    DisposableEffect(Unit) { WindowsMediaDisposable() }
    // The Unit-keyed effects here run for as long as the app is composed.
    LaunchedEffect(Unit) { collectPlaybackPosition(playbackEngine, playerPosition) }
    LaunchedEffect(Unit) { watchSleepTimer(playbackEngine) }
    LaunchedEffect(Unit) { DesktopAudioDevices.selected.collect(OutputDeviceCollector(engine)) }
    LaunchedEffect(Unit) { DesktopAudioDevices.changes.collect(DeviceLossCollector(engine)) }
    // Restarted whenever the minutes change, so the tick that drives the dock's remaining-time
    // label starts over.
    LaunchedEffect(sleepTimerMinutes.value) { sleepTimerLoop(sleepTimerMinutes, sleepTimerTick) }
    // Writes the volume to the engine and then to the host. When the host's level flows back into
    // volume, an equal value does not change the state, so these two effects do not keep
    // re-triggering each other.
    LaunchedEffect(volume.value) {
        syncVolume(playbackEngine, volume)
        DesktopPlayerHost.volume.set(volume.value)
    }
    LaunchedEffect(Unit) { DesktopPlayerHost.volume.level.collect { volume.value = it } }
    LaunchedEffect(audio.playbackSpeed.value) { syncPlaybackSpeed(playbackEngine, audio.playbackSpeed) }
    LaunchedEffect(audio.audioQuality.value) { syncAudioQuality(playbackEngine, audio.audioQuality) }
    // The download queue fetches files at the same quality as playback.
    LaunchedEffect(audio.audioQuality.value) { DesktopDownloadQueue.audioQuality = audio.audioQuality.value }
    LaunchedEffect(audio.automixPerformance.value) { syncAutomixPerformance(playbackEngine, audio.automixPerformance) }
    LaunchedEffect(audio.spatialAudio.value, audio.skipSilence.value, audio.outputPrecision.value) {
        spatialAudioSync(playbackEngine, audio.spatialAudio, audio.skipSilence, audio.outputPrecision)
    }
    // Any of the five equalizer values restarts the sync, although only the enabled and balance
    // states are passed in.
    LaunchedEffect(eqEnabled.value, eqBalance.value, eqGains.value, eqMode.value, eqPad.value) { syncEqualizer(playbackEngine, eqEnabled, eqBalance) }
    LaunchedEffect(track.streamFormat, track.streamSourceId) { updateNerdStats(playback) }
    LaunchedEffect(selectedSong.value, track.searchingBetter) { refreshRacingLossless(selectedSong, playback) }
    LaunchedEffect(selectedSong.value) { refreshCanvasArtwork(selectedSong, animatedCanvas, canvas) }
    // Scrobblers, Discord and the system's media controls follow each change but the position.
    LaunchedOnChange({ track }) { publishPlaybackState(playback) }
    // Copies a new engine message to the host; the effect after it clears the host message after a
    // delay.
    LaunchedEffect(track.message) { track.message?.let { DesktopPlayerHost.messages.value = it } }
    LaunchedEffect(message.value) { clearPlayerMessageAfterDelay(message) }
    // Keyed on the song itself, so setting a song equal to the current one appends nothing.
    LaunchedEffect(selectedSong.value) { selectedSong.value?.let(sessionSongHistory::add) }
    LaunchedEffect(Unit) { DesktopPlayerSettings.syncedLyrics.collect { syncedLyrics.value = it } }
    // A new song starts without a known length and asks every source again.
    LaunchedEffect(selectedSong.value?.videoId) { lyricsLengthMs.value = 0L; lyricsOnly.value = "" }
    // The engine's duration becomes the length the lyrics providers use.
    LaunchedEffect(track.durationMs) { updateLyricsLength(track.durationMs, lyricsLengthMs) }
    // The key holds whether the length is known, not the length itself: a change from 0 to 215000
    // ms flips it to true and reloads once, while 215000 to 216000 keeps it true and does not.
    LaunchedEffect(selectedSong.value, syncedLyrics.value, lyricsOnly.value, lyricsLengthMs.value > 0) {
        loadSyncedLyrics(selectedSong, lyrics, lyricsError, lyricsLoading, syncedLyrics, lyricsLengthMs, lyricsOnly)
    }
    // What follows the current song is opened ahead, so the engine hands over to it by itself; not when
    // playback stops at the end of this track.
    LaunchedOnChange({ listOf(selectedSong.value, liveQueue.value, repeatMode.value, sleepAfterTrack.value, automix.value, crossfadeSeconds.value, partyState.value.inParty) }) {
        if (sleepAfterTrack.value) engine.prepareNext(null)
        else automixPrepareNext(playbackEngine, partyState.value.inParty, automix, crossfadeSeconds, selectedSong, repeatMode, liveQueue)
    }
    // After the syncs above, so the pipeline shows what they set.
    LaunchedEffect(
        track, outputDevice.value, volume.value, audio.playbackSpeed.value, audio.audioQuality.value, audio.automixPerformance.value,
        automix.value, crossfadeSeconds.value, audio.spatialAudio.value, audio.skipSilence.value, audio.outputPrecision.value,
        eqEnabled.value, eqBalance.value, eqGains.value, eqMode.value, eqPad.value,
    ) { publishPipeline(playbackEngine) }
    // autoplayJob is in the key, so a finished or replaced autoplay job re-evaluates whether the
    // queue needs topping up.
    LaunchedOnChange({ listOf(selectedSong.value, liveQueue.value, autoplay.value, repeatMode.value, autoplayJob.value, partyState.value.playback) }) {
        refreshAutoplayQueue(
            sessionSongHistory, scope, partyState, autoplayJob, autoplaySeed, selectedSong, autoplay, repeatMode, dontRepeatSuggestions,
            liveQueue, partyAutoplayLock, persistence, playbackEngine, partySyncHolder, history,
        )
    }
    // Each party state: the player shows it (controls locked while the party is not live).
    LaunchedEffect(partyState.value) {
        // The player's party line: controls are locked only while in a party whose connection is
        // not live, with the code and the member count.
        partyState.value.let { DesktopPlayerHost.party.value = PartyUi(it.inParty, it.inParty && it.connection != DesktopListenTogether.Connection.LIVE, it.code, it.members.size) }
    }
    // A new autoplay supplier: when it is this client, it tops the party's queue up.
    LaunchedEffect(partyState.value.playback.autoplaySupplier) {
        checkPartyAutoplay(
            partyState.value.playback.autoplaySupplier, partyState, autoplayJob, autoplaySeed, sessionSongHistory, scope, selectedSong,
            autoplay, repeatMode, dontRepeatSuggestions, liveQueue, partyAutoplayLock, persistence, playbackEngine, partySyncHolder, history,
        )
    }
    // The engine moved on to the song opened ahead: the queue follows. At the end of a track: the same song
    // again under repeat-one, nothing after a sleep timer set to the end of the track, else the next one.
    LaunchedOnChange({ track.song?.videoId to track.ended }) {
        // The key pairs the video id with the ended flag, so this runs when the engine changes
        // song or a song ends, not on position changes.
        val state = track
        val song = state.song ?: return@LaunchedOnChange
        // Under repeat-one, engine.load(song) clears ended for the same video id; the key changes
        // again and the first branch finds the engine's song equal to the selected one, so nothing
        // more happens.
        when {
            !state.ended -> if (song.videoId != selectedSong.value?.videoId) playSongAndScrobble(song, persistence, partySyncHolder, liveQueue, selectedSong, history)
            sleepAfterTrack.value -> DesktopSleepTimer.cancel()
            repeatMode.value == DesktopRepeatMode.ONE -> engine.load(song)
            else -> playNext()
        }
    }
    // Focus is requested before observeNavigation starts, so the shortcuts work from the first
    // frame.
    LaunchedEffect(Unit) {
        focus.requestFocus()
        observeNavigation(overlays, destination, openedArtist, openedCollection, selectedMoodGenre, libraryShowAll, navRestoring, navHistory)
    }
    // One load at start: the library, local songs and downloads, and then home.
    LaunchedEffect(Unit) {
        loadLibraryAndHome(
            persistence, localSongs, downloads, youtubeSourceEnabled, homeSeenTitles, scope, homeState, homeGeneration,
            homeIdentity, homeContinuation, homeLoadingMore, homeRecentsLoading, wiwyOwner,
        )
    }
    LaunchedEffect(Unit) { localSongsWatch(localSongs) }
    LaunchedEffect(localMusicRevision.value) { localSongsRefresh(localMusicRevision, localSongs) }
    LaunchedEffect(Unit) { downloadFinishedLoop(persistence, downloads) }
    LaunchedEffect(downloads.value) { publishDownloadedVideoIds(downloads) }
    // Home loads at start with the library; this reloads it when the favourite artists change.
    LaunchedEffect(wiwyArtists.value) {
        // Compared by identity: only a list instance other than the one seen at start reloads
        // home.
        if (wiwyArtists.value !== startArtists) loadHomeIfWiwyReady(
            wiwyArtists, youtubeSourceEnabled, homeSeenTitles, scope, homeState, homeGeneration, homeIdentity,
            homeContinuation, homeLoadingMore, homeRecentsLoading, wiwyOwner,
        )
    }
    // The stored active account signs in again; every change of account bumps the session revision.
    LaunchedEffect(Unit) {
        // Accounts are read from the store first, so the active one is known before the account is
        // activated and the session revision bumped.
        readAccounts(accounts, activeAccountId, activeProfileId)
        activateAccountAndBump(sessionRevision)
    }
    LaunchedEffect(sessionRevision.value) {
        youtubeSignedIn.value = DesktopYouTubeAuth.isSignedIn()
        // Another account's plays are not this one's.
        remoteHistory.value = emptyList()
        // Reloads home only when the identity it was loaded for differs from the current one.
        reloadHomeIfIdentityChanged(
            homeIdentity, youtubeSourceEnabled, homeSeenTitles, scope, homeState, homeGeneration, homeContinuation,
            homeLoadingMore, homeRecentsLoading, wiwyOwner,
        )
    }
    // Reruns when the destination changes or the explore retry bumps exploreReloads.
    LaunchedEffect(destination.value, exploreReloads.value) { exploreLoadEffect(destination, exploreState, exploreReloads, youtubeSourceEnabled) }
    // The key is a boolean, so this runs when explore becomes loaded and again when it stops being
    // loaded, not on each new explore list.
    LaunchedEffect(exploreState.value is UiState.Success) { exploreArtworkLoad(exploreState) }
    LaunchedEffect(selectedMoodGenre.value, moodGenreShelves.value) { loadMoodGenreShelves(selectedMoodGenre, moodGenreShelves) }
    LaunchedEffect(openedArtist.value, artistReloads.value) { loadOpenedArtist(openedArtist, artistState) }
    // Keyed on the browse id and the reload counter, not on the whole collection, so replacing the
    // collection with more songs does not restart the load.
    LaunchedEffect(openedCollection.value?.browseId, collectionReloads.value) { loadOpenedCollection(openedCollection, collectionError) }
    // Reruns on each page change or account change; loadRemoteHistory gets the destination and the
    // signed-in state.
    LaunchedEffect(destination.value, sessionRevision.value) { loadRemoteHistory(destination, youtubeSignedIn, remoteHistory) }
    // Both search effects restart on every keystroke and whenever typing starts or stops.
    LaunchedEffect(query.value, searchTyping.value) { updateSearchSuggestions(searchTyping, query, searchSuggestions) }
    LaunchedEffect(query.value, searchTyping.value) { updateSearchTypeahead(searchTyping, query, searchTypeahead) }
    LaunchedEffect(Unit) { syncLikedIds(persistence, likedIds) }
    // Each song shown in the dock is logged for Replay when the next one comes.
    DisposableEffect(selectedSong.value) { PlaybackTrackerDisposable(DesktopPlaybackTracker.start(selectedSong.value)) }
    // Reruns when the period, the local history or the Replay overlay's visibility changes.
    LaunchedEffect(replayPeriod.value, history.value, overlays.replay) { replaySummaryUpdate(replayPeriod, replaySummary) }
    // After each account change the library and liked ids are synced before the playlists are
    // loaded.
    LaunchedEffect(sessionRevision.value) {
        syncLibrary(youtubeSignedIn, libraryState, likedIds, persistence, activeAccountId, scope, likedSyncJob)
        loadPlaylists(persistence, playlists)
    }
    // A playlist renamed or deleted shows in the sidebar once the account's list is read again.
    LaunchedEffect(libraryStale.value, libraryState.value) { if (libraryStale.value) loadPlaylists(persistence, playlists) }
    // Every change of the liked ids is saved locally.
    LaunchedEffect(likedIds.value) { saveLikedIdsEffect(persistence, likedIds) }
    LaunchedEffect(trayIconEnabled.value) { loadTrayIcon(tray, trayIconEnabled) }
    // The tray title follows the selected song and the playing flag.
    LaunchedOnChange({ selectedSong.value to track.isPlaying }) { publishTrayTitle(tray, selectedSong, playback) }
    LaunchedOnChange({ listOf(track, shuffle.value, repeatMode.value, audio.playbackSpeed.value) }) { updateMprisState(mprisController, playback, shuffle, repeatMode, audio.playbackSpeed) }
    // WiwyAccount.updateRequest is read as the key, so a new request seen on recomposition runs
    // the check again; the value from the app's opening tells it apart from this user's manual
    // checks.
    LaunchedEffect(WiwyAccount.updateRequest) { updateCheck(availableUpdate, updateMessage, updateRequestsAtOpen) }

    // Hides the macOS Dock icon while the window is hidden to the tray.
    SyncDockVisibility(hideDockIcon)
    // onPreviewKeyEvent lets the shortcut handler see each key before any child, and the focus
    // requester keeps something here focused so keys keep arriving.
    Column(
        Modifier.fillMaxSize().background(Color.Black).onPreviewKeyEvent(shortcuts).pointerInput(Unit, backButton)
            // The keys reach the handler only while something here holds the focus: a page leaving with the
            // focused search box hands it back to the app.
            .focusRequester(focus).onFocusChanged { if (!it.hasFocus) focus.requestFocus() }.focusable(),
    ) {
        // The custom title bar: window buttons, back, app name, and the listen-together badge
        // pushed to the right by the spacer.
        Row(Modifier.fillMaxWidth().height(44.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.width(112.dp).fillMaxHeight()) { DesktopAppLambdas.windowButtons() }
            // Back is disabled while there is no screen to return to.
            IconButton(onClick = goBackAction, enabled = navHistory.isNotEmpty(), content = DesktopAppLambdas.backIcon)
            Text("WiwyMusic", color = Color.White, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 8.dp))
            Spacer(Modifier.weight(1f))
            DesktopListenTogetherBadge()
        }
        Row(Modifier.fillMaxWidth().weight(1f)) {
            // The sidebar marks Settings while the settings page is open; takeIf drops the
            // new-playlist callback when not signed in, which hides its button.
            DesktopSidebar(if (overlays.settingsPage != null) DesktopDestination.SETTINGS else destination.value, playlists.value, selectTab, openPlaylist, { overlays.createPlaylist = true }.takeIf { youtubeSignedIn.value })
            Box(Modifier.weight(1f).fillMaxHeight().padding(end = 8.dp, bottom = 8.dp).background(desktopPanel, RoundedCornerShape(10.dp))) {
                val collection = openedCollection.value
                val artist = openedArtist.value
                // The menu is keyed on the page shown: the collection's browse id, else the
                // artist, else the destination.
                PageSongMenu(pageMenu, collection?.browseId ?: artist ?: destination.value) { song ->
                    val owned = openedCollection.value?.owned == true && song.setVideoId != null
                    // A downloaded song offers to remove its download instead.
                    val download = if (song.videoId in downloadedIds) "Eliminar descarga" to { removeDownload(scope, persistence, downloads, song) }
                        else "Descargar" to { downloadSongHandler(song) }
                    // Every song gets download or remove-download; remove-from-list is added only
                    // in an owned playlist and only for a song with a setVideoId.
                    songMenuEntries(scope, likedIds, playlistTarget, song, listOf(download) + if (owned) listOf("Quitar de la lista" to { removeFromPlaylist(song) }) else emptyList())
                }
                PlaylistDialogs(
                    overlays, playlistTarget.value, playlists.value, collection?.title, playlistBusy.value, playlistError.value,
                    addToPlaylist, createPlaylist, renamePlaylist, deletePlaylist, closePlaylistDialogs,
                )
                // Pages are chosen in priority order: the settings page, then an open collection,
                // then an open artist, then the destination's own page.
                when {
                    // A new settingsSession value rebuilds the settings subtree, so state held
                    // inside the settings page starts fresh.
                    overlays.settingsPage != null -> key(settingsSession.value) {
                        SettingsPage(overlays, audio, setAutoplay) {
                            YouTubeMusicSettings(
                                accounts.value, activeAccountId.value, signInBusy.value, browserSignInCompletion.value,
                                { valdeTecDesktopAppSignIn(scope, signInBusy, browserSignInCompletion, accounts, activeAccountId, activeProfileId, sessionRevision) },
                                { valdeTecDesktopAppPickAccount(scope, it, accounts, activeAccountId, activeProfileId, sessionRevision) },
                                { valdeTecDesktopAppSignOut(scope, signInBusy, it, accounts, activeAccountId, activeProfileId, sessionRevision) },
                            )
                        }
                    }
                    // The retry bumps collectionReloads, which reruns the load for the same browse
                    // id.
                    collection != null -> CollectionPage(
                        collection, collectionError.value, collectionLoadingMore.value, selectedSong.value, playSongs, loadMoreCollection, openArtistByName,
                        openMenu, { playlistTarget.value = it }, removeFromPlaylist, { overlays.renamePlaylist = true }, { overlays.deletePlaylist = true },
                        downloadAll,
                    ) { collectionReloads.value++ }
                    // The retry sets the artist page back to Loading before bumping the counter,
                    // so the spinner shows while it reloads.
                    artist != null -> ArtistPage(artist, artistState.value, playSongs, openShelfItem, subscribe, openMenu) { artistState.value = UiState.Loading; artistReloads.value++ }
                    else -> when (destination.value) {
                        DesktopDestination.LISTEN_NOW -> HomePage(homeState.value, homeList, homeLoadingMore.value, selectedSong.value, openShelfItem, loadMoreHome, loadHome, openMenu)
                        // Explore shows the chosen mood or genre's page, else the list of moods
                        // with its own retry.
                        DesktopDestination.EXPLORE -> selectedMoodGenre.value?.let { MoodPage(it, moodGenreShelves.value, selectedSong.value, openShelfItem, openMenu) }
                            ?: ExplorePage(exploreState.value, openMoodGenre) { exploreState.value = UiState.Loading; exploreReloads.value++ }
                        DesktopDestination.SEARCH -> SearchPage(
                            query.value, searchTyping.value, searchSuggestions.value, searchTypeahead.value, searchCommitted.value,
                            searchLoading.value, searchRows.value, searchLoadingMore.value, searchError.value, searchFilter, searchScrollReset.value, DesktopSearchHistory,
                            selectedSong.value, search, runSearch, editQuery, playSongs, { playSongs(listOf(it), 0) }, openLibraryItem,
                            { loadMoreSearch(scope, searchRows, searchLoadingMore) }, openMenu,
                        )
                        DesktopDestination.HISTORY -> HistoryPage(history.value, remoteHistory.value, selectedSong.value, playSongs, openMenu) {
                            ReplayCards(replaySummary, replayHolder, overlays)
                        }
                        DesktopDestination.LIBRARY -> LibraryTabPage(
                            libraryState.value, youtubeSignedIn.value, libraryShowAll.value, selectedSong.value, { libraryShowAll.value = it },
                            openLibraryItem, playSongs, openMenu, reloadLibrary,
                        )
                        DesktopDestination.DOWNLOADS -> DownloadsPage(downloadItems.value, downloads.value, selectedSong.value, playSongs, openMenu)
                        // Choosing a group of local songs shows it as a show-all shelf through
                        // libraryShowAll.
                        DesktopDestination.LOCAL_MUSIC -> LocalMusicPage(localSongs.value, libraryShowAll.value, selectedSong.value, playSongs, openMenu) { group ->
                            libraryShowAll.value = HomeShelf(group.key, group.value.map { ShelfItem(it.title, it.artist, it.thumbnailUrl, it.videoId) })
                        }
                        else -> EmptyDestinationPage(destination.value)
                    }
                }
                // Replay and now-playing are drawn after the page in the same box, so they cover
                // it.
                if (overlays.replay) ReplayOverlay(replaySummary.value, replayPeriod, replayHolder, overlays, playSongs)
                if (overlays.nowPlaying) selectedSong.value?.let { song ->
                    NowPlayingScreen(
                        song, track.isPlaying, playerPosition, track.durationMs, shuffle.value, repeatMode.value.ordinal,
                        overlays.sidePanel, openPane, { overlays.nowPlaying = false }, togglePlayPause, playPrevious, playNext,
                        seek, setShuffle, { repeatMode.value = DesktopRepeatMode.entries[(repeatMode.value.ordinal + 1) % 3] },
                        Modifier.fillMaxSize(),
                    )
                }
            }
            // The queue and lyrics pane sits 340 dp wide right of the page area, shown only while
            // a pane is chosen.
            overlays.sidePanel?.let { pane ->
                PlayerSidePane(
                    pane, liveQueue.value.songs, liveQueue.value.index, autoplay.value, playQueueIndex, removeFromQueue,
                    moveInQueue, clearQueue, Modifier.width(340.dp).fillMaxHeight().padding(end = 8.dp, bottom = 8.dp),
                ) { lyricsModifier ->
                    selectedSong.value?.let { song ->
                        LyricsSidePanel(
                            song, track.isPlaying, playerPosition, lyrics.value?.lines, lyrics.value?.let { LyricsSource.valueOf(it.source) },
                            lyricsProviders.value, { lyricsOnly.value = it.name }, lyricsError.value != null, seek, lyricsModifier,
                        )
                    }
                }
            }
        }
        selectedSong.value?.let { song ->
            // The tick re-reads the time left once a second.
            val left = sleepTimerTick.value.let { DesktopSleepTimer.remainingMs() }
            // The dock shows only with a selected song; the timer label rounds up to whole
            // minutes, so 61000 ms reads 2 min and 1 ms reads 1 min.
            PlayerDock(
                song, track, playerPosition, message.value, volume, shuffle.value, repeatMode,
                if (sleepAfterTrack.value) "Al terminar" else left?.let { "${(it + 59_999) / 60_000} min" },
                togglePlayPause, playPrevious, playNext, seek, setShuffle, cycleSleepTimer, { overlays.nowPlaying = true },
            )
        }
        // The update dialog may call onExit to close the app.
        DesktopUpdateDialog(availableUpdate, updateMessage, macUpdateJob, scope, onExit)
    }
}

/** The sidebar: a tab per destination, then the playlists, which signed in to YouTube Music may gain a new one. */
@Composable
private fun DesktopSidebar(
    current: DesktopDestination,
    playlists: List<DesktopPlaylist>,
    onSelect: (DesktopDestination) -> Unit,
    onOpenPlaylist: (DesktopPlaylist) -> Unit,
    onCreatePlaylist: (() -> Unit)?,
) {
    // A fixed-width lazy column: destination tabs, the playlists heading, then the playlists.
    LazyColumn(Modifier.width(220.dp).fillMaxHeight().padding(horizontal = 8.dp)) {
        // One tab per destination entry; the caller's onSelect decides what each does.
        items(DesktopDestination.entries) { target ->
            NavigationDrawerItem(
                label = { Text(target.label) },
                selected = target == current,
                onClick = { onSelect(target) },
                modifier = Modifier.height(40.dp),
                colors = NavigationDrawerItemDefaults.colors(
                    selectedContainerColor = Color(0xFF262626), unselectedContainerColor = Color.Transparent,
                    selectedTextColor = Color.White, unselectedTextColor = desktopSecondary,
                ),
            )
        }
        item {
            Spacer(Modifier.height(18.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Tus listas", color = Color.White, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f).padding(horizontal = 9.dp))
                // The plus button appears only when the caller passed a callback, which it does
                // only when signed in.
                if (onCreatePlaylist != null) IconButton(onClick = onCreatePlaylist, content = DesktopAppLambdas.newPlaylistIcon)
            }
        }
        // With no playlists a hint is shown in their place.
        if (playlists.isEmpty()) item(content = DesktopAppLambdas.noPlaylistsHint)
        // Keyed by playlist id, so rows keep their identity when the list is reloaded.
        items(playlists, key = { it.id }) { playlist ->
            NavigationDrawerItem(label = { Text(playlist.title) }, selected = false, onClick = { onOpenPlaylist(playlist) }, modifier = Modifier.height(36.dp))
        }
    }
}

/** The screen shown now, as the back stack keeps it. */
internal fun here(
    overlays: DesktopOverlays,
    destination: MutableState<DesktopDestination>,
    openedArtist: MutableState<DesktopArtistTarget?>,
    openedCollection: MutableState<DesktopCollection?>,
    selectedMoodGenre: MutableState<MoodGenre?>,
    libraryShowAll: MutableState<HomeShelf?>,
): DesktopNavEntry = DesktopNavEntry(
    destination.value, openedArtist.value, openedCollection.value?.copy(songs = emptyList(), continuation = null, loading = true),
    selectedMoodGenre.value, libraryShowAll.value, overlays.settingsPage,
)

/** Returns to the screen left last; the restored screen is not pushed again. */
internal fun goBack(
    navHistory: SnapshotStateList<DesktopNavEntry>,
    navRestoring: BooleanArray,
    overlays: DesktopOverlays,
    destination: MutableState<DesktopDestination>,
    openedArtist: MutableState<DesktopArtistTarget?>,
    openedCollection: MutableState<DesktopCollection?>,
    selectedMoodGenre: MutableState<MoodGenre?>,
    libraryShowAll: MutableState<HomeShelf?>,
    collectionError: MutableState<String?>,
    moodGenreShelves: MutableState<UiState<List<HomeShelf>>>,
    artistState: MutableState<UiState<ArtistPage>>,
    artistReloads: MutableState<Int>,
) {
    // Nothing happens on an empty history.
    val entry = navHistory.removeLastOrNull() ?: return
    // The flag is taken by the next screen change only; an entry equal to this screen changes nothing.
    navRestoring[0] = entry.key != here(overlays, destination, openedArtist, openedCollection, selectedMoodGenre, libraryShowAll).key
    // Going back always closes the now-playing screen.
    overlays.nowPlaying = false
    overlays.settingsPage = entry.settingsPage
    destination.value = entry.destination
    libraryShowAll.value = entry.showAll
    // Shelves are reset to Loading only when the mood or genre actually changes, so returning to
    // the same one keeps its shelves.
    if (selectedMoodGenre.value != entry.moodGenre) {
        selectedMoodGenre.value = entry.moodGenre
        moodGenreShelves.value = UiState.Loading
    }
    // A different artist sets the page to Loading and bumps the counter, which restarts the artist
    // load.
    if (openedArtist.value != entry.artist) {
        openedArtist.value = entry.artist
        artistState.value = UiState.Loading
        artistReloads.value++
    }
    // The collection is set last; `here` stored it with no songs, no continuation and marked
    // loading, so its page shows loading until the load effect fills it.
    collectionError.value = null
    openedCollection.value = entry.collection
}

/** Shows the destination [target]: its page, with no artist or album over it. */
internal fun valdeTecDesktopAppSelectDestination(
    overlays: DesktopOverlays,
    libraryStale: MutableState<Boolean>,
    libraryState: MutableState<UiState<LibraryPage>>,
    sessionRevision: MutableState<Int>,
    openedArtist: MutableState<DesktopArtistTarget?>,
    openedCollection: MutableState<DesktopCollection?>,
    selectedMoodGenre: MutableState<MoodGenre?>,
    libraryShowAll: MutableState<HomeShelf?>,
    searchFocusRequested: MutableState<Boolean>,
    destinationState: MutableState<DesktopDestination>,
    target: DesktopDestination,
) {
    // Leaving for a destination closes every overlay and drops the artist, collection and show-all
    // pages first.
    overlays.closeAll()
    openedArtist.value = null
    openedCollection.value = null
    libraryShowAll.value = null
    // Explore's tab goes back to the moods list; Search's tab puts the cursor in the search box.
    if (target == DesktopDestination.EXPLORE) selectedMoodGenre.value = null
    if (target == DesktopDestination.SEARCH) searchFocusRequested.value = true
    // A stale library is set to Loading and the session revision bumped, which reruns every effect
    // keyed on that revision, not only the library sync.
    if (target == DesktopDestination.LIBRARY && libraryStale.value) {
        libraryStale.value = false
        libraryState.value = UiState.Loading
        sessionRevision.value++
    }
    // The destination is set after the page states are cleared, so the new page shows without an
    // artist or collection over it.
    destinationState.value = target
}

/**
 * Opens an artist page over the current destination, closing any overlay and collection first.
 */
internal fun openArtist(
    overlays: DesktopOverlays,
    openedArtist: MutableState<DesktopArtistTarget?>,
    artistState: MutableState<UiState<ArtistPage>>,
    openedCollection: MutableState<DesktopCollection?>,
    artistReloads: MutableState<Int>,
    browseId: String,
    name: String,
) {
    overlays.closeAll()
    openedCollection.value = null
    openedArtist.value = DesktopArtistTarget(browseId, name)
    // Loading is set before the counter is bumped, so the page never shows the previous artist's
    // data.
    artistState.value = UiState.Loading
    artistReloads.value++
}

/** The callback form of [openArtistByName]: looks the name up in [scope]. */
internal fun openArtistByName(
    scope: CoroutineScope,
    overlays: DesktopOverlays,
    openedArtist: MutableState<DesktopArtistTarget?>,
    artistState: MutableState<UiState<ArtistPage>>,
    openedCollection: MutableState<DesktopCollection?>,
    artistReloads: MutableState<Int>,
    name: String,
) {
    // Starts the suspending overload of the same name, which takes the name first, in the app
    // scope; the caller does not wait for it.
    scope.launch { openArtistByName(name, overlays, openedArtist, artistState, openedCollection, artistReloads) }
}

/** Opens an album or playlist page; its songs load while it shows. */
internal fun openCollection(
    overlays: DesktopOverlays,
    openedCollection: MutableState<DesktopCollection?>,
    collectionError: MutableState<String?>,
    collectionReloads: MutableState<Int>,
    item: BrowseItem,
) {
    // A new collection starts with no songs; the load effect fills it.
    overlays.closeAll()
    collectionError.value = null
    openedCollection.value = DesktopCollection(item.browseId, item.title, item.subtitle, item.thumbnailUrl, item.type)
    // Bumped so that opening the same browse id again still reruns the load effect keyed on browse
    // id and this counter.
    collectionReloads.value++
}

/** The page type a browse id opens: artists (UC…), albums (MPRE…), else playlists. */
internal fun browseTypeOf(browseId: String): BrowseType = when {
    // Only the prefix decides: "UC…" opens an artist, "MPRE…" an album, and anything else, such as
    // "VL…", a playlist.
    browseId.startsWith("UC") -> BrowseType.ARTIST
    browseId.startsWith("MPRE") -> BrowseType.ALBUM
    else -> BrowseType.PLAYLIST
}

/** A shelf card: a song plays with its home shelf as the queue; a page opens. */
internal fun openShelfItem(
    homeState: MutableState<UiState<List<HomeShelf>>>,
    liveQueue: MutableState<DesktopQueue>,
    preShuffleOrder: MutableState<List<String>?>,
    persistence: DesktopPersistence,
    playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>,
    partySyncHolder: Array<DesktopPartySync?>,
    scope: CoroutineScope,
    selectedSong: MutableState<Song?>,
    history: MutableState<List<Song>>,
    overlays: DesktopOverlays,
    openedArtist: MutableState<DesktopArtistTarget?>,
    artistState: MutableState<UiState<ArtistPage>>,
    openedCollection: MutableState<DesktopCollection?>,
    artistReloads: MutableState<Int>,
    collectionError: MutableState<String?>,
    collectionReloads: MutableState<Int>,
    item: ShelfItem,
    title: String?,
) {
    // A card with a video id plays as a song with its home shelf as the queue, never shuffled.
    if (item.videoId != null) {
        playSong(homeState, liveQueue, preShuffleOrder, persistence, playbackEngine, partySyncHolder, scope, selectedSong, history, toSong(item), false)
        return
    }
    // A card with neither a video id nor a browse id does nothing.
    val browseId = item.browseId ?: return
    val type = browseTypeOf(browseId)
    // Artists open their own page; albums and playlists open as a collection typed by
    // browseTypeOf.
    if (type == BrowseType.ARTIST) openArtist(overlays, openedArtist, artistState, openedCollection, artistReloads, browseId, item.title)
    else openCollection(overlays, openedCollection, collectionError, collectionReloads, BrowseItem(browseId, item.title, item.subtitle, item.thumbnailUrl, type))
}

/**
 * A library link, card or a search result: a destination's id selects that destination, a playlist of the sidebar opens
 * as it does there, the rest open like a shelf card outside any shelf.
 */
internal fun openLibraryItem(
    overlays: DesktopOverlays,
    libraryStale: MutableState<Boolean>,
    libraryState: MutableState<UiState<LibraryPage>>,
    sessionRevision: MutableState<Int>,
    openedArtist: MutableState<DesktopArtistTarget?>,
    openedCollection: MutableState<DesktopCollection?>,
    selectedMoodGenre: MutableState<MoodGenre?>,
    libraryShowAll: MutableState<HomeShelf?>,
    searchFocusRequested: MutableState<Boolean>,
    destination: MutableState<DesktopDestination>,
    playlists: MutableState<List<DesktopPlaylist>>,
    collectionError: MutableState<String?>,
    homeState: MutableState<UiState<List<HomeShelf>>>,
    liveQueue: MutableState<DesktopQueue>,
    preShuffleOrder: MutableState<List<String>?>,
    persistence: DesktopPersistence,
    playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>,
    partySyncHolder: Array<DesktopPartySync?>,
    scope: CoroutineScope,
    selectedSong: MutableState<Song?>,
    history: MutableState<List<Song>>,
    artistState: MutableState<UiState<ArtistPage>>,
    artistReloads: MutableState<Int>,
    collectionReloads: MutableState<Int>,
    item: ShelfItem,
) {
    // A browse id equal to a destination's id selects that destination and ends here.
    DesktopDestination.entries.firstOrNull { it.id == item.browseId }?.let { target ->
        return valdeTecDesktopAppSelectDestination(
            overlays, libraryStale, libraryState, sessionRevision, openedArtist, openedCollection, selectedMoodGenre, libraryShowAll,
            searchFocusRequested, destination, target,
        )
    }
    // A browse id equal to "VL" plus a sidebar playlist's id opens that playlist exactly as the
    // sidebar does.
    playlists.value.firstOrNull { "VL" + it.id == item.browseId }?.let { return valdeTecDesktopAppOpenPlaylist(overlays, openedArtist, collectionError, openedCollection, it) }
    // Anything else opens like a shelf card with no shelf title.
    openShelfItem(
        homeState, liveQueue, preShuffleOrder, persistence, playbackEngine, partySyncHolder, scope, selectedSong, history, overlays, openedArtist,
        artistState, openedCollection, artistReloads, collectionError, collectionReloads, item, null,
    )
}

/**
 * Opens a sidebar playlist under the browse id "VL" plus its id, so an id "abc" opens "VLabc", the
 * form the library matching above compares.
 */
internal fun valdeTecDesktopAppOpenPlaylist(
    overlays: DesktopOverlays,
    openedArtist: MutableState<DesktopArtistTarget?>,
    collectionError: MutableState<String?>,
    openedCollection: MutableState<DesktopCollection?>,
    playlist: DesktopPlaylist,
) {
    overlays.closeAll()
    openedArtist.value = null
    collectionError.value = null
    openedCollection.value = DesktopCollection("VL" + playlist.id, playlist.title, null, playlist.thumbnailUrl, BrowseType.PLAYLIST)
}

/**
 * Shows the mood or genre page; setting Loading makes its shelf effect load them.
 */
internal fun openMoodGenre(
    selectedMoodGenre: MutableState<MoodGenre?>,
    moodGenreShelves: MutableState<UiState<List<HomeShelf>>>,
    genre: MoodGenre,
) {
    selectedMoodGenre.value = genre
    moodGenreShelves.value = UiState.Loading
}

/**
 * A card without a video id becomes a song with an empty video id; the artist is parsed from the
 * subtitle.
 */
internal fun toSong(item: ShelfItem): Song =
    Song(item.videoId.orEmpty(), item.title, InnertubeParser.artistFromSubtitle(item.subtitle), item.thumbnailUrl)

internal fun saveQueue(persistence: DesktopPersistence, liveQueue: MutableState<DesktopQueue>) = persistence.saveQueue(liveQueue.value)

/** Plays [songs] from [index]: they become the queue, the song the selected one and the newest of the history. */
internal fun playSongs(
    liveQueue: MutableState<DesktopQueue>,
    preShuffleOrder: MutableState<List<String>?>,
    persistence: DesktopPersistence,
    playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>,
    partySyncHolder: Array<DesktopPartySync?>,
    scope: CoroutineScope,
    selectedSong: MutableState<Song?>,
    history: MutableState<List<Song>>,
    songs: List<Song>,
    index: Int,
) {
    // An index outside the list does nothing, so an empty list never plays.
    if (index !in songs.indices) return
    // A new queue is not shuffled, so any saved pre-shuffle order is dropped.
    preShuffleOrder.value = null
    liveQueue.value = DesktopQueue(songs, index)
    // The queue is set before it is played, so playing index reads the new songs.
    valdeTecDesktopAppPlayQueueIndex(liveQueue, persistence, playbackEngine, partySyncHolder, scope, selectedSong, history, index)
}

/** Plays [song] with the shelf that holds it as the queue, shuffled when [shuffle] (the song first). */
internal fun playSong(
    homeState: MutableState<UiState<List<HomeShelf>>>,
    liveQueue: MutableState<DesktopQueue>,
    preShuffleOrder: MutableState<List<String>?>,
    persistence: DesktopPersistence,
    playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>,
    partySyncHolder: Array<DesktopPartySync?>,
    scope: CoroutineScope,
    selectedSong: MutableState<Song?>,
    history: MutableState<List<Song>>,
    song: Song,
    shuffle: Boolean,
) {
    // Looks for the first home shelf holding this video id, only when home has loaded
    // successfully.
    val shelf = (homeState.value as? UiState.Success)?.data?.firstOrNull { s -> s.items.any { it.videoId == song.videoId } }
    // Only the shelf's songs with a video id join the queue; with no shelf found the queue is the
    // song alone.
    val songs = shelf?.items.orEmpty().filter { it.videoId != null }.map(ToSongFunction).ifEmpty { listOf(song) }
    // Unshuffled, the queue starts at the song's place in the shelf; if it is not found, -1 is
    // raised to 0 and the first song plays.
    if (!shuffle) return playSongs(liveQueue, preShuffleOrder, persistence, playbackEngine, partySyncHolder, scope, selectedSong, history, songs, songs.indexOfFirst { it.videoId == song.videoId }.coerceAtLeast(0))
    // Shuffled, the chosen song comes first and the shelf's other songs follow in random order.
    val order = listOf(song) + songs.filter { it.videoId != song.videoId }.shuffled()
    playSongs(liveQueue, preShuffleOrder, persistence, playbackEngine, partySyncHolder, scope, selectedSong, history, order, 0)
    // Set after playSongs, because playSongs clears it; it keeps the shelf's original order for
    // when shuffle is turned off.
    preShuffleOrder.value = songs.map { it.videoId }
}
