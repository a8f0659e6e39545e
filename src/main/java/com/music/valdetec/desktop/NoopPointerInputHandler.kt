/*
 * Defines a pointer input handler whose body ignores every event.
 */
package com.music.valdetec.desktop

import androidx.compose.ui.input.pointer.PointerInputEventHandler

private val noopPointerInputHandler: PointerInputEventHandler = {}
