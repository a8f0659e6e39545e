package com.music.bitchord.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.music.valdetec.desktop.DesktopLanguage
import java.util.Properties
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The app's texts by key, from the chosen language's table (the resource `strings/<tag>.properties`). Spanish's
 * table holds the callers' fallbacks; a key a table lacks gives the fallback.
 */
object DesktopStrings {
    val available = listOf(DesktopLanguage("es", "Español"), DesktopLanguage("en", "English"))
    private val persistence = DesktopPersistence()
    private val _language = MutableStateFlow(persistence.string("language", available.first().tag))
    val language: StateFlow<String> = _language

    // Snapshot state: every text read in composition redraws when the language changes.
    private var table by mutableStateOf(load(_language.value))

    private fun load(tag: String): Map<String, String> = Properties().apply {
        DesktopStrings::class.java.getResourceAsStream("/strings/$tag.properties")?.reader(Charsets.UTF_8)?.use(::load)
    }.entries.associate { it.key.toString() to it.value.toString() }

    fun get(key: String, fallback: String): String = table[key] ?: fallback

    fun languageLabel(): String = available.firstOrNull { it.tag == _language.value }?.label ?: available.first().label

    fun setLanguage(tag: String) {
        _language.value = tag
        table = load(tag)
        persistence.saveString("language", tag)
    }
}
