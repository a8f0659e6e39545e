package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState

// Persists the current set of liked ids.
internal fun saveLikedIdsEffect(
    persistence: DesktopPersistence,
    likedIds: MutableState<Set<String>>,
) {
    // Passes the whole current set on every call, not only changes.
    persistence.saveLikedIds(likedIds.value)
}
