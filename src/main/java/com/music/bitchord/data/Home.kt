package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser
import com.music.bitchord.data.model.HomeFeed

/** The innertube FEmusic_home feed plus the continuation token for the next slice. */
suspend fun YtMusicRepository.home(): HomeFeed = Innertube.browse("FEmusic_home").let { json ->
    HomeFeed(InnertubeParser.parseHome(json), InnertubeParser.continuationToken(json))
}
