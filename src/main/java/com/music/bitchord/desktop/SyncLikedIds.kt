package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState

/**
 * Merges the signed-in account's favourites into the local liked set and persists the result.
 * A failed fetch touches nothing.
 */
suspend fun syncLikedIds(
  persistence: DesktopPersistence,
  likedIds: MutableState<Set<String>>,
) {
  // Any exception from the fetch, or a null result, returns here before local state or storage is
  // touched.
  val remote = runCatching { WiwyAccount.favoriteIds() }.getOrNull() ?: return
  // Set union: likes that exist only locally are kept, and ids present on both sides appear once.
  likedIds.value = likedIds.value + remote
  persistence.saveLikedIds(likedIds.value)
}
