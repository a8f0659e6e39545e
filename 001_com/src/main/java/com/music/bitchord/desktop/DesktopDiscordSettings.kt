package com.music.bitchord.desktop

/** Discord Rich Presence settings, kept per Wiwy user. */
object DesktopDiscordSettings {
    /** Called when the Wiwy user changes; no per-user Discord setting is kept yet. */
    fun reloadForUser() = Unit
}
