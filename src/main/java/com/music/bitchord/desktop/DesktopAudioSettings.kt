/*
 * Loads each audio setting into a Compose state once, when the class is built, with a default for
 * any key that is absent or doesn't parse. Edits stay in memory until save writes all nine keys
 * back.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.mutableStateOf
import com.music.bitchord.data.settings.AutomixPerformanceMode

/** The audio settings rows' states, read from [persistence] when the app opens; [save] writes them back. */
class DesktopAudioSettings(private val persistence: DesktopPersistence) {
    /**
     * An empty or unknown stored name matches no entry and gives HIGH.
     */
    val audioQuality = mutableStateOf(DesktopAudioQuality.entries.firstOrNull { it.name == persistence.string("audio_quality", "") } ?: DesktopAudioQuality.HIGH)
    /**
     * Kept as text; a value that fails toFloatOrNull, such as "abc", gives 1f.
     */
    val playbackSpeed = mutableStateOf(persistence.string("playback_speed", "1").toFloatOrNull() ?: 1f)
    val automix = mutableStateOf(persistence.boolean("automix", false))
    val automixPerformance = mutableStateOf(
        AutomixPerformanceMode.entries.firstOrNull { it.name == persistence.string("automix_performance", "") } ?: AutomixPerformanceMode.BALANCED,
    )
    /**
     * A non-integer string such as "2.5" fails toIntOrNull and gives 0.
     */
    val crossfadeSeconds = mutableStateOf(persistence.string("crossfade_seconds", "0").toIntOrNull() ?: 0)
    val spatialAudio = mutableStateOf(persistence.boolean("spatial_audio", false))
    val skipSilence = mutableStateOf(persistence.boolean("skip_silence", false))
    /**
     * Kept as the raw string with no parsing, so any stored text comes through unchanged.
     */
    val outputPrecision = mutableStateOf(persistence.string("output_precision", "16"))
    val autoplay = mutableStateOf(persistence.boolean("autoplay", true))

    /**
     * Writes every key on each call, whichever changed; numbers go out through toString so the
     * readers above can parse them back.
     */
    fun save() {
        persistence.saveString("audio_quality", audioQuality.value.name)
        persistence.saveString("playback_speed", playbackSpeed.value.toString())
        persistence.saveBoolean("automix", automix.value)
        persistence.saveString("automix_performance", automixPerformance.value.name)
        persistence.saveString("crossfade_seconds", crossfadeSeconds.value.toString())
        persistence.saveBoolean("spatial_audio", spatialAudio.value)
        persistence.saveBoolean("skip_silence", skipSilence.value)
        persistence.saveString("output_precision", outputPrecision.value)
        persistence.saveBoolean("autoplay", autoplay.value)
    }
}
