package com.music.bitchord.desktop

import kotlin.jvm.internal.Ref

/**
 * Passes the holder, not its current engine, so the callback sees later replacements.
 */
internal class TogglePlayPauseFromUserAction(
    private val playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>
) : () -> Unit {
    override fun invoke() = togglePlayPauseFromUser(playbackEngine)
}
