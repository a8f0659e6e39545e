package com.music.valdetec.desktop

internal class DiscordRpcSetEnabled(
    private val receiver: DesktopDiscordRpc
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        (receiver as DesktopDiscordRpc).setEnabled(value)
    }
}
