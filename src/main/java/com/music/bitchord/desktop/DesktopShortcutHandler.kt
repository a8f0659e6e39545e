/*
 * Turns desktop key releases into playback and navigation actions, acting as the key-event
 * callback that returns true when it consumed the event and false to let it pass on. Each branch
 * forwards the shared Compose state holders it was built with to top-level helpers
 * (togglePlayPauseFromUser, playNext, playPrevious, goBack), so those helpers read and write the
 * live queue, history, overlays and navigation state at the moment of the key press. Escape closes
 * open surfaces in a fixed priority order, and Alt+Left reuses the same back step that Escape uses
 * for a settings page.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.music.bitchord.data.model.ArtistPage
import com.music.bitchord.data.model.HomeShelf
import com.music.bitchord.data.model.MoodGenre
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.UiState
import com.music.bitchord.ui.player.PlayerBack
import com.music.valdetec.desktop.DesktopDestination

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

/** Media / navigation key handler (desktop). */
class DesktopShortcutHandler(
    private val overlays: DesktopOverlays,
    private val selectedSong: MutableState<Song?>,
    private val partySync: DesktopPartySync?,
    private val playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>,
    private val liveQueue: MutableState<DesktopQueue>,
    private val persistence: DesktopPersistence,
    private val partySyncHolder: Array<DesktopPartySync?>,
    private val scope: CoroutineScope,
    private val history: MutableState<List<Song>>,
    private val repeatMode: MutableState<DesktopRepeatMode>,
    private val autoplay: MutableState<Boolean>,
    private val sessionSongHistory: List<Song>,
    private val dontRepeatSuggestions: MutableState<Boolean>,
    private val autoplaySeed: MutableState<String?>,
    private val autoplayJob: MutableState<Job?>,
    private val partyAutoplayLock: Mutex,
    private val navHistory: SnapshotStateList<DesktopNavEntry>,
    private val navRestoring: BooleanArray,
    private val destination: MutableState<DesktopDestination>,
    private val openedArtist: MutableState<DesktopArtistTarget?>,
    private val openedCollection: MutableState<DesktopCollection?>,
    private val selectedMoodGenre: MutableState<MoodGenre?>,
    private val libraryShowAll: MutableState<HomeShelf?>,
    private val collectionError: MutableState<String?>,
    private val moodGenreShelves: MutableState<UiState<List<HomeShelf>>>,
    private val artistState: MutableState<UiState<ArtistPage>>,
    private val artistReloads: MutableState<Int>,
) : (KeyEvent) -> Boolean {

    // Checks the keys in order and stops at the first match; any key not listed returns false.
    override fun invoke(keyEvent: KeyEvent): Boolean {
        // Acts on release only, so key-down events are not consumed and each press triggers its
        // action once.
        if (keyEvent.type != KeyEventType.KeyUp) return false
        val key = keyEvent.key
        return when {
            key == Key.MediaPlayPause -> {
                // ui: hardware play/pause → user-initiated toggle.
                if (selectedSong.value != null) togglePlayPauseFromUser(partySync, playbackEngine)
                // Returns true even when no song is selected, so the play/pause key is consumed
                // and does nothing in that case.
                true
            }
            key == Key.MediaNext -> {
                playNext(
                    liveQueue, persistence, playbackEngine, partySyncHolder, scope,
                    selectedSong, history, repeatMode, autoplay,
                    sessionSongHistory, dontRepeatSuggestions, autoplaySeed, autoplayJob, partyAutoplayLock,
                )
                true
            }
            key == Key.MediaPrevious -> {
                playPrevious(
                    playbackEngine, partySyncHolder, liveQueue, persistence, scope,
                    selectedSong, history,
                )
                true
            }
            // While the now-playing overlay is open this branch is skipped, and Alt+Left reaches
            // the final else and returns false.
            key == Key.DirectionLeft && keyEvent.isAltPressed && !overlays.nowPlaying -> {
                goBack(
                    navHistory, navRestoring, overlays, destination, openedArtist,
                    openedCollection, selectedMoodGenre, libraryShowAll,
                    collectionError, moodGenreShelves, artistState, artistReloads,
                )
                true
            }
            key == Key.Escape -> {
                // Escape pops exactly one layer; the topmost open surface wins.
                when {
                    // dispatch() runs only when now-playing is open because of the short-circuit;
                    // if it reports true, the player has handled the back step itself and the
                    // overlay stays open.
                    overlays.nowPlaying && PlayerBack.dispatch() -> true
                    // Reached only when the player did not handle the back step, so the overlay is
                    // closed here.
                    overlays.nowPlaying -> { overlays.nowPlaying = false; true }
                    overlays.sidePanel != null -> { overlays.sidePanel = null; true }
                    // A settings page is left through goBack rather than by clearing the field, so
                    // navigation history stays consistent. While a Last.fm login, ListenBrainz
                    // token or Discord token prompt is open, this branch is skipped and Escape
                    // returns false.
                    overlays.settingsPage != null &&
                        !overlays.lastfmLogin && !overlays.listenBrainzToken &&
                        !overlays.discordToken -> {
                        goBack(
                            navHistory, navRestoring, overlays, destination, openedArtist,
                            openedCollection, selectedMoodGenre, libraryShowAll,
                            collectionError, moodGenreShelves, artistState, artistReloads,
                        )
                        true
                    }
                    else -> false
                }
            }
            else -> false
        }
    }

}
