package com.music.valdetec.ui.player

import com.music.bitchord.ui.player.PlayerHost

/**
 * Holds the [PlayerHost] installed at startup so that player views can
 * reach it through [PlayerPlatform.host].
 */
internal object PlayerPlatform {
    /**
     * Volatile so a host installed on one thread is seen by reads on others.
     */
    @Volatile
    private var installed: PlayerHost? = null

    /**
     * Binds the [host] that [PlayerPlatform.host] subsequently returns.
     */
    fun install(host: PlayerHost) {
        // A later call replaces the earlier host.
        installed = host
    }

    /**
     * Returns the previously [install]ed host, or throws [IllegalStateException]
     * when called before [install].
     */
    val host: PlayerHost
        get() = installed ?: error("PlayerPlatform.install() was never called")
}
