package com.music.valdetec.desktop

/**
 * Adapts a mode-selection callback by forwarding each chosen mode to settings.setMode.
 */
internal class DesktopEqualizerDialogSetMode(
    private val settings: DesktopEqualizerSettings,
) : (DesktopEqualizerMode) -> Unit {
    override fun invoke(mode: DesktopEqualizerMode) {
        settings.setMode(mode)
    }
}
