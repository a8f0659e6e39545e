package com.music.valdetec.data.listentogether

import kotlinx.serialization.Serializable

/** One member in a party's preview. */
@Serializable
data class PartyPreviewMember(
    val displayName: String = "",
    val avatarUrl: String? = null,
    val isHost: Boolean = false,
)
