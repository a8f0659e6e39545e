package com.music.valdetec.desktop

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound setEnabled reference; the (Z)V descriptor must match its boolean parameter.
 */
internal class DiscordRpcSetEnabled(
    receiver: DesktopDiscordRpc
) : FunctionReferenceImpl(1, receiver, DesktopDiscordRpc::class.java, "setEnabled", "setEnabled(Z)V", 0),
    (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        (receiver as DesktopDiscordRpc).setEnabled(value)
    }
}
