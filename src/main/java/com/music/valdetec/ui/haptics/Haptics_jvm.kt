/*
 * Gives every composable caller one shared Haptics instance whose play calls do nothing.
 */
package com.music.valdetec.ui.haptics

import androidx.compose.runtime.Composable

@Composable
fun rememberHaptics(): Haptics = NoHaptics

private val NoHaptics = Haptics()
