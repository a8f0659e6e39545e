/*
 * Changes library status by sending the given feedback token to Innertube, returning nothing.
 */
package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube

internal suspend fun YtMusicRepository.setLibraryStatus(token: String) {
    Innertube.sendFeedback(token)
}
