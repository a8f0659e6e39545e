/*
 * Holds a language tag together with its display label.
 */
package com.music.valdetec.desktop

data class DesktopLanguage(val tag: String, val label: String)
