package com.music.bitchord.desktop

/** The YouTube Music accounts of this desktop; until accounts can be added, none is active. */
object DesktopAccounts {
    fun activeAccountId(): String? = null
}
