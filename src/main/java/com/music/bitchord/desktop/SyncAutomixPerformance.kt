/*
 * Forwards the current automix performance mode to the playback engine held in a shared reference,
 * passing the enum value itself rather than its name.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.settings.AutomixPerformanceMode
import kotlin.jvm.internal.Ref

/**
 * Throws if that reference is still null, so call it only after the engine is assigned.
 */
internal suspend fun syncAutomixPerformance(
    playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>,
    automixPerformance: MutableState<AutomixPerformanceMode>
) = (playbackEngine.element
    ?: throw UninitializedPropertyAccessException("lateinit property playbackEngine has not been initialized"))
    .setAutomixPerformance(automixPerformance.value)
