/*
 * Adapts one DesktopDiscordRpc into a (Boolean) -> Unit function whose every call forwards to
 * setEnabled.
 */
package com.music.valdetec.desktop

import com.music.bitchord.desktop.DesktopDiscordRpc

internal class DiscordRpcSetEnabled(
    private val receiver: DesktopDiscordRpc
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        receiver.setEnabled(value)
    }
}
