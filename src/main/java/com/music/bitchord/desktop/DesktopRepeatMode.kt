/*
 * Three repeat modes, named off, all and one.
 */
package com.music.bitchord.desktop

enum class DesktopRepeatMode { OFF, ALL, ONE }
