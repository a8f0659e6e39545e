/*
 * Serializable artist record; thumbnail_url may be absent and defaults to null.
 */
package com.music.valdetec.desktop

import kotlinx.serialization.Serializable

@Serializable
data class WiwyArtist(
    val artist_id: String,
    val name: String,
    val thumbnail_url: String? = null,
)
