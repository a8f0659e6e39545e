/*
 * Serializable record of a party code, token, member, party snapshot and serverMs, which defaults
 * to 0.
 */
package com.music.valdetec.data.listentogether

import kotlinx.serialization.Serializable

@Serializable
data class PartyMembership(
    val code: String,
    val token: String,
    val you: PartyMember,
    val party: PartySnapshot,
    val serverMs: Long = 0,
)
