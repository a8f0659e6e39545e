/*
 * Serializable record of an action, its by value, an atMs time and optional detail.
 */
package com.music.valdetec.data.listentogether

import kotlinx.serialization.Serializable

/**
 * When decoding, an absent detail field falls back to its empty default.
 */
@Serializable
data class PartyActivity(
    val action: String,
    val by: String,
    val atMs: Long,
    val detail: String = "",
)
