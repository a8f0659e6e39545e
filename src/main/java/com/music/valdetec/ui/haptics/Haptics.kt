package com.music.valdetec.ui.haptics

/** Play API for haptic feedback. All calls are no-ops. */
class Haptics {
    /**
     * Ignores every Haptic value, including any added to the enum later.
     */
    fun play(haptic: Haptic) = Unit
}
