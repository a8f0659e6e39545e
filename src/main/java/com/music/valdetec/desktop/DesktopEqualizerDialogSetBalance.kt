package com.music.valdetec.desktop

/**
 * Adapts a balance callback by passing each value to settings.setBalance.
 */
internal class DesktopEqualizerDialogSetBalance(
    private val settings: DesktopEqualizerSettings,
) : (Float) -> Unit {
    override fun invoke(balance: Float) {
        settings.setBalance(balance)
    }
}
