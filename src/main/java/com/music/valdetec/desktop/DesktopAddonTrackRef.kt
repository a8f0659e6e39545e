/*
 * Identifies a track by source id and track id, compared by value.
 */
package com.music.valdetec.desktop

data class DesktopAddonTrackRef(
    val sourceId: String,
    val trackId: String,
)
