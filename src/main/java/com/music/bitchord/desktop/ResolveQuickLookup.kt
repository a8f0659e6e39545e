/*
 * Awaits lookup only when stream is null; otherwise returns null without awaiting lookup.
 */
package com.music.bitchord.desktop

import kotlinx.coroutines.Deferred

internal suspend fun resolveQuickLookup(stream: DesktopStream?, lookup: Deferred<DesktopStream?>): DesktopStream? = if (stream == null) lookup.await() else null
