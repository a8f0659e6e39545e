package com.music.bitchord.ui.player

/** Escape and back inside the open player; true when the player used the key for a step of its own. */
object PlayerBack {
    /** Closes the dialog or picker open in the player, if any. */
    internal var close: (() -> Unit)? = null

    fun dispatch(): Boolean {
        val step = close ?: return false
        step()
        return true
    }
}
