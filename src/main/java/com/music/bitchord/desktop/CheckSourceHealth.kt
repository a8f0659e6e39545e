/*
 * Checks one source's health with the addon or module checker chosen by its kind, then stores the
 * resulting text under the source id in the shared status map.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState

internal suspend fun checkSourceHealth(
    candidate: DesktopSourceConfig,
    sourceStatus: MutableState<Map<String, String>>,
) {
    val health = if (candidate.kind == DesktopSourceKind.ADDON) {
        DesktopAddonSource.health(candidate)
    } else {
        DesktopModuleSource.health(candidate)
    }
    health.exceptionOrNull()?.let {
        // A failed check still gets an entry, and a null message falls back to fixed text.
        sourceStatus.value += candidate.id to (it.message ?: "Source unavailable")
        return
    }
    sourceStatus.value += candidate.id to health.getOrThrow()
}
