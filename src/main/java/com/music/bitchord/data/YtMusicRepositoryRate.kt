/*
 * Passes a like status for one video id straight to Innertube; failures propagate uncaught.
 */
package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.model.LikeStatus

/** Thumbs up/down a track/episode. */
internal suspend fun YtMusicRepository.rate(videoId: String, status: LikeStatus) {
    Innertube.rate(videoId, status)
}
