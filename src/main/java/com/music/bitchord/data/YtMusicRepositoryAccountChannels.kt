package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser
import com.music.bitchord.data.model.AccountChannel

suspend fun YtMusicRepository.accountChannels(): List<AccountChannel> {
    // Query accounts_list first; fall back to the account switcher if it fails
    // or comes back empty.
    val channels: List<AccountChannel> = try {
        InnertubeParser.parseAccountChannels(Innertube.accountsList())
    } catch (e: Throwable) {
        // A failure here is only logged and treated as an empty list, so the switcher is still
        // tried.
        DebugLog.w("WiwyMusic", "accounts_list unavailable: ${e.message}"); emptyList()
    }
    if (channels.isNotEmpty()) return channels
    // Errors from the switcher are not caught and reach the caller.
    return InnertubeParser.parseAccountChannels(Innertube.accountSwitcher())
}
