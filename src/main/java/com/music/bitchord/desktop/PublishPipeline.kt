package com.music.bitchord.desktop

import com.music.bitchord.ui.player.OutputFormatUi
import kotlin.jvm.internal.Ref

/**
 * Hands the [DesktopPlaybackEngine]'s pipeline and output format to [DesktopPlayerHost], and its quality and smart
 * mix to [DesktopPlayerSettings], so the UI can reach them.
 */
internal suspend fun publishPipeline(playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>) {
    // Throws if the engine has not been assigned yet.
    val engine = playbackEngine.element
        ?: throw UninitializedPropertyAccessException("lateinit property playbackEngine has not been initialized")
    DesktopPlayerHost.pipeline.value = engine.pipeline()
    DesktopPlayerHost.outputFormat.value = OutputFormatUi(44_100, engine.lineBits, engine.observedOutputDevice.ifEmpty { "default" })
    DesktopPlayerSettings.publish(engine)
}
