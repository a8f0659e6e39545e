package com.music.valdetec.desktop

import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * TIDAL animated-cover (Canvas) lookup for the desktop port.
 *
 * The v1 search is sent with an `X-Tidal-Token` header. `videoCover` is then
 * turned into a CDN video URL by splitting the uuid into five dash-separated
 * segments.
 */
object DesktopTidalCanvas {
    private val SEARCH get() = System.getProperty("wiwymusic.tidal.url", "https://api.tidal.com") + "/v1/search"

    /** Token sent as `X-Tidal-Token` with every search request. */
    private const val EMBED_TOKEN = "YOUR_TIDAL_TOKEN"

    /** ISO-3166 alpha-2 of the running JVM locale (US fallback). */
    private val countryCode: String by lazy {
        // Locales with no two-letter country fall back to "US"; computed once, on first use.
        Locale.getDefault().country
            .takeIf { it.length == 2 }?.uppercase() ?: "US"
    }

    /**
     * Best Tidal video match for a single track, or null. Requires the result
     * to carry a validly-shaped `videoCover` uuid — no synthetic fallback, so
     * a miss stays a miss.
     */
    fun search(title: String, artist: String, album: String?): DesktopCanvasArtwork? {
        // The album goes in front only when present; a null or blank album gives "artist title".
        val q = if (album.isNullOrBlank()) "$artist $title" else "$album $artist $title"
        val tracks = request(q, "TRACKS")?.get("tracks")?.jsonObject ?: return null
        val items = tracks["items"]?.jsonArray ?: return null
        for (item in items) {
            val obj = item as? JsonObject ?: continue
            val trackTitle = obj.text("title") ?: continue
            val names = obj["artists"]?.jsonArray
                ?.mapNotNull { it.jsonObject.text("name") }.orEmpty()
            // Names are checked before reading the cover, so a cover from a non-matching hit is
            // never returned.
            if (!canvasMatches(trackTitle, names, title, artist)) continue
            val foundAlbum = obj["album"]?.jsonObject ?: continue
            val id = foundAlbum.text("videoCover") ?: continue
            val url = coverUrl(id) ?: continue
            return DesktopCanvasArtwork(url,
                trackTitle = trackTitle,
                matchedArtist = names.joinToString(", ").takeIf { it.isNotBlank() },
                matchedAlbum = foundAlbum.text("title"))
        }
        // Null when none of the up to ten hits passes every check.
        return null
    }

    /** Tidal animated cover for an album-by-album query. Null when no
     *  name-matching hit carries a videoCover. */
    fun searchAlbum(album: String, artist: String): DesktopCanvasArtwork? {
        val albums = request("$album $artist", "ALBUMS")?.get("albums")?.jsonObject
            ?: return null
        val items = albums["items"]?.jsonArray ?: return null
        for (item in items) {
            val obj = item as? JsonObject ?: continue
            val title = obj.text("title") ?: continue
            val names = obj["artists"]?.jsonArray
                ?.mapNotNull { it.jsonObject.text("name") }.orEmpty()
            if (!canvasMatches(title, names, album, artist)) continue
            val id = obj.text("videoCover") ?: continue
            // A malformed videoCover skips to the next album instead of ending the search.
            return DesktopCanvasArtwork(coverUrl(id) ?: continue,
                trackTitle = title,
                matchedArtist = names.joinToString(", ").takeIf { it.isNotBlank() },
                matchedAlbum = title)
        }
        return null
    }

    private fun request(term: String, types: String): JsonObject? {
        val url = query(SEARCH, listOf(
            "query" to term, "limit" to "10",
            "types" to types, "countryCode" to countryCode))
        return parse(canvasGet(url, mapOf("X-Tidal-Token" to EMBED_TOKEN)))
    }

    /** Splits the 5-segment uuid into the CDN video path. */
    internal fun coverUrl(id: String): String? {
        val parts = id.split("-")
        // Any id that does not split into exactly five segments gives null, and callers then move
        // on to the next hit.
        if (parts.size != 5) return null
        // A uuid "a-b-c-d-e" becomes ".../videos/a/b/c/d/e/1280x1280.mp4"; only the dashes turn
        // into slashes.
        return System.getProperty("wiwymusic.tidalresources.url", "https://resources.tidal.com") + "/videos/" + parts.joinToString("/") + "/1280x1280.mp4"
    }
}
