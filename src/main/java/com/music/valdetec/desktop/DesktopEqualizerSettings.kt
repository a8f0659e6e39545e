package com.music.valdetec.desktop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.dp
import com.music.bitchord.desktop.DesktopPersistence
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** How the equalizer is set: a fader per band, or one point on the tone pad. */
enum class DesktopEqualizerMode(val label: String) {
    BANDS("Bandas"),
    TONE("Tono"),
}

/** The half size of a fader's or the balance control's knob; the drag maps the track inside it. */
val KNOB_RADIUS = 9.dp

/** The half size of the tone pad's puck. */
val PUCK_RADIUS = 12.dp

/** A fader's gain within ±[range], rounded to half a decibel; under half a decibel is flat. */
fun snapGain(value: Float, range: Float): Float {
    val v = value.coerceIn(-range, range)
    return if (abs(v) < 0.5f) 0f else (v * 2).roundToInt() / 2f
}

/** The tone pad's step under [pos]: [steps] columns and rows over the pad inside the puck's radius. */
fun stepAt(pos: Offset, size: Size, puckRadiusPx: Float, steps: Int): Pair<Int, Int> {
    fun step(at: Float, length: Float): Int {
        val span = (length - puckRadiusPx * 2).coerceAtLeast(1f)
        return (((at - puckRadiusPx) / span).coerceIn(0f, 1f) * (steps - 1)).roundToInt()
    }
    return step(pos.x, size.width) to step(pos.y, size.height)
}

/** The equalizer: its switch, mode, balance, the faders' gains and the tone pad's step, each saved. */
object DesktopEqualizerSettings {
    /** Centre frequencies of the bands, in Hz. */
    val bands = listOf(31f, 62f, 125f, 250f, 500f, 1_000f, 2_000f, 4_000f, 8_000f, 16_000f)
    const val RANGE_DB = 12f
    const val PAD_STEPS = 7

    private val persistence = DesktopPersistence()

    private val _enabled = MutableStateFlow(persistence.boolean("eq_enabled", false))
    val enabled: StateFlow<Boolean> = _enabled
    private val _mode = MutableStateFlow(DesktopEqualizerMode.entries.firstOrNull { it.name == persistence.string("eq_mode", "") } ?: DesktopEqualizerMode.BANDS)
    val mode: StateFlow<DesktopEqualizerMode> = _mode
    private val _balance = MutableStateFlow(persistence.string("eq_balance", "0").toFloatOrNull() ?: 0f)
    val balance: StateFlow<Float> = _balance
    private val _gains = MutableStateFlow(
        persistence.string("eq_gains", "").split(',').mapNotNull { it.toFloatOrNull() }.takeIf { it.size == bands.size } ?: bands.map { 0f },
    )
    val gains: StateFlow<List<Float>> = _gains
    private val _padStep = MutableStateFlow(
        persistence.string("eq_pad", "").split(',').mapNotNull { it.toIntOrNull() }.takeIf { it.size == 2 }?.let { it[0] to it[1] }
            ?: (PAD_STEPS / 2 to PAD_STEPS / 2),
    )
    val padStep: StateFlow<Pair<Int, Int>> = _padStep

    fun setEnabled(value: Boolean) {
        persistence.saveBoolean("eq_enabled", value)
        _enabled.value = value
    }

    fun setMode(value: DesktopEqualizerMode) {
        persistence.saveString("eq_mode", value.name)
        _mode.value = value
    }

    fun setBalance(value: Float) {
        persistence.saveString("eq_balance", value.toString())
        _balance.value = value
    }

    fun setGain(band: Int, db: Float) {
        val gains = _gains.value.toMutableList().apply { set(band, db) }
        persistence.saveString("eq_gains", gains.joinToString(","))
        _gains.value = gains
    }

    fun setPadStep(x: Int, y: Int) {
        persistence.saveString("eq_pad", "$x,$y")
        _padStep.value = x to y
    }

    /**
     * (Hz, dB) per band: the faders' gains, or the tone pad's point, whose column tilts the sound from the bass (left)
     * to the treble (right) and whose row lifts both ends over the middle (top) or lowers them (bottom).
     */
    fun curve(): List<Pair<Float, Float>> {
        if (_mode.value == DesktopEqualizerMode.BANDS) return bands.zip(_gains.value)
        val centre = PAD_STEPS / 2
        val (x, y) = _padStep.value
        val tilt = (x - centre).toFloat() / centre
        val ends = (centre - y).toFloat() / centre
        return bands.mapIndexed { i, hz ->
            val t = i * 2f / (bands.size - 1) - 1f
            hz to snapGain(tilt * t * 8f + ends * (abs(t) * 2f - 1f) * 6f, RANGE_DB)
        }
    }
}
