package com.music.bitchord.desktop

import kotlin.jvm.internal.Ref

/**
 * Hands the [DesktopPlaybackEngine]'s pipeline to [DesktopPlayerHost] so the UI can reach it.
 */
internal suspend fun publishPipeline(playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>) {
    // Throws if the engine has not been assigned yet.
    val engine = playbackEngine.element
        ?: throw UninitializedPropertyAccessException("lateinit property playbackEngine has not been initialized")
    val p = engine.pipeline()
    DesktopPlayerHost.pipeline.value = p
}
