/*
 * Decodes an artist name, and the name falls back to empty when the field is absent.
 */
package com.music.bitchord.desktop

import kotlinx.serialization.Serializable

@Serializable
private data class DesktopSaavnArtist(val name: String = "")
