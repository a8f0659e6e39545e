/*
 * Runs the local music scan on the caller's context, with no dispatcher switch.
 */
package com.music.bitchord.desktop

internal suspend fun localSongsScan() = DesktopLocalMusic.scan()
