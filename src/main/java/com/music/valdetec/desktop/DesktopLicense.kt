/*
 * Describes one licensed component; callers may leave the note out.
 */
package com.music.valdetec.desktop

data class DesktopLicense(val name: String, val license: String, val url: String, val note: String = "")
