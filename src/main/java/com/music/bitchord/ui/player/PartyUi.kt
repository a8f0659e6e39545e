package com.music.bitchord.ui.player

/** The listen-together party as the player shows it. */
data class PartyUi(
    val inParty: Boolean = false,
    /** The host keeps the controls: queue edits and transport are off for the others. */
    val controlsLocked: Boolean = false,
    val code: String? = null,
    val members: Int = 0,
) {
    fun badge(): PartyBadge = if (inParty) PartyBadge("Fiesta ${code.orEmpty()} · $members") else PartyBadge.None
}

/** The header's party badge; [text] is null when there is no party. */
data class PartyBadge(val text: String?) {
    companion object {
        val None = PartyBadge(null)
    }
}
