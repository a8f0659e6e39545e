/*
 * Returns the cached stream unchanged, so a null cache yields null.
 */
package com.music.bitchord.desktop

internal suspend fun resolveQuickCheck(cached: DesktopStream?): DesktopStream? = cached
