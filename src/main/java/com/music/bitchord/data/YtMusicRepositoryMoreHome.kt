package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser
import com.music.bitchord.data.model.HomeFeed

/** The next page of the home feed, fetched with its continuation token. */
suspend fun YtMusicRepository.moreHome(token: String): HomeFeed {
    // The page's items and the next token both come from this one response, so a single request
    // serves both.
    val response = Innertube.browseContinuation(token)
    return HomeFeed(
        InnertubeParser.parseHomeContinuation(response),
        // Token for the page after this one, if the response carries one.
        InnertubeParser.continuationToken(response),
    )
}
