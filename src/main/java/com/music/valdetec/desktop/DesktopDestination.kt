/*
 * Defines the fixed set of desktop destinations, each pairing a hyphenated id with a Spanish
 * display label.
 */
package com.music.valdetec.desktop

/**
 * Destinos principales de Valdetec Desktop.
 */
enum class DesktopDestination(val id: String, val label: String) {
    /**
     * Declaration order sets each entry's ordinal and the order returned by entries and values().
     */
    LISTEN_NOW("listen-now", "Inicio"),
    EXPLORE("explore", "Explorar"),
    LIBRARY("library", "Biblioteca"),
    SEARCH("search", "Buscar"),
    HISTORY("history", "Historial"),
    DOWNLOADS("downloads", "Descargas"),
    LOCAL_MUSIC("local-music", "Música local"),
    SETTINGS("settings", "Ajustes"),
}
