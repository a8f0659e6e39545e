package com.music.bitchord.ui.player

/** Escape and back inside the open player; true when the player used the key for a step of its own. */
object PlayerBack {
    /** The player's panes bring their own steps with the player issue; until then the key closes the player. */
    fun dispatch(): Boolean = false
}
