/*
 * Subscribes to or unsubscribes from a channel by passing the flag straight to Innertube.
 */
package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube

internal suspend fun YtMusicRepository.setSubscribed(channelId: String, subscribed: Boolean) {
    Innertube.setSubscribed(channelId, subscribed)
}
