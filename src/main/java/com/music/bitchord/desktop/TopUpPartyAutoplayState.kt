package com.music.bitchord.desktop

import com.music.valdetec.desktop.DesktopListenTogether
import kotlinx.coroutines.flow.first

/** Waits for the first listen-together state that matches the newly added autoplay track. */
internal suspend fun topUpPartyAutoplayState(added: String): DesktopListenTogether.State? =
    DesktopListenTogether.state.first(topUpPartyAutoplayMatch(added))
