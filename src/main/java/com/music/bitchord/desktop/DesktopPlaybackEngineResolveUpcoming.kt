package com.music.bitchord.desktop

import com.music.bitchord.data.model.Song

/**
 * Resolves and opens [song]'s audio, then hands it to the mixer queue as the
 * upcoming track. A local stream ([local] non-null) is used as is; otherwise the
 * song is resolved live, either raced ([race]) or through the regular resolve.
 * On failure the track is left off the queue and [song] stops being the next song.
 */
internal suspend fun DesktopPlaybackEngine.resolveUpcoming(local: DesktopStream?, race: Boolean, song: Song) {
    val began = System.nanoTime()
    val live = when {
        // A local stream skips resolving but still goes through openTrack.
        local != null -> Result.success(DesktopLiveResolution(local, pendingSubstitute = null))
        // Only the raced path can carry a pending substitute; the local and regular paths always
        // set it to null.
        race -> DesktopMusicSources.resolveLive(song, audioQuality)
        else -> DesktopMusicSources.resolve(song, audioQuality).map { DesktopLiveResolution(it, pendingSubstitute = null) }
    }
    live.fold(
        onSuccess = { result ->
            openTrack(song, result.stream, 0L).fold(
                onSuccess = { track ->
                    val stillUpcoming = nextSong?.videoId == song.videoId
                    if (stillUpcoming) {
                        // Measured from before resolving, so it covers both resolve and open; for
                        // example, 1_250_000_000 ns gives 1250 ms.
                        val mixedMs = (System.nanoTime() - began) / 1_000_000
                        DesktopTrackLog.log("incoming '${song.title}' ready from ${DesktopMusicSources.sourceNameFor(result.stream)} in ${mixedMs}ms")
                        commands.add(DesktopPlaybackEngine.Command.Upcoming(track))
                        // Started only after the Upcoming command is queued, so the substitute
                        // upgrades a track the mixer already holds.
                        result.pendingSubstitute?.let { upgradeIncoming(song, track.stream, it) }
                    } else {
                        // No longer the upcoming song: drop the opened track and
                        // any substitute still resolving behind it.
                        track.decoder.close()
                        result.pendingSubstitute?.cancel()
                    }
                },
                onFailure = {
                    DesktopTrackLog.log("could not open incoming '${song.title}': ${it.message}")
                    result.pendingSubstitute?.cancel()
                    if (nextSong?.videoId == song.videoId) nextSong = null
                },
            )
        },
        onFailure = {
            DesktopTrackLog.log("could not resolve incoming '${song.title}': ${it.message}")
            if (nextSong?.videoId == song.videoId) nextSong = null
        },
    )
}
