package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser
import com.music.bitchord.data.model.Account

/** The signed-in account, parsed from the account menu. */
suspend fun YtMusicRepository.account(): Account =
    InnertubeParser.parseAccount(Innertube.accountMenu()) ?: error("No account details")
