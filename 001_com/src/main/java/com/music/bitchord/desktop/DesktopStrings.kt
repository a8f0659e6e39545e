package com.music.bitchord.desktop

import com.music.valdetec.desktop.DesktopLanguage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The app's texts by key. Spanish is the one language so far: its texts are the callers' fallbacks. */
object DesktopStrings {
    val available = listOf(DesktopLanguage("es", "Español"))
    private val persistence = DesktopPersistence()
    private val _language = MutableStateFlow(persistence.string("language", available.first().tag))
    val language: StateFlow<String> = _language

    fun get(key: String, fallback: String): String = fallback

    fun languageLabel(): String = available.firstOrNull { it.tag == _language.value }?.label ?: available.first().label

    fun setLanguage(tag: String) {
        _language.value = tag
        persistence.saveString("language", tag)
    }
}
