package com.music.valdetec.desktop

/**
 * Adapts an enabled-toggle callback by passing each value to settings.setEnabled.
 */
internal class DesktopEqualizerDialogSetEnabled(
    private val settings: DesktopEqualizerSettings,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        settings.setEnabled(enabled)
    }
}
