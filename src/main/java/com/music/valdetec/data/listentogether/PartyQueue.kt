/*
 * Serializable queue snapshot; a playback's index is trusted only when its queueSeq equals seq.
 */
package com.music.valdetec.data.listentogether

import kotlinx.serialization.Serializable

@Serializable
data class PartyQueue(
    val seq: Long = 0,
    val index: Int = -1,
    val items: List<PartyTrack> = emptyList(),
)
