/*
 * Checks that InnertubeParser turns YouTube Music JSON into results. Empty objects give empty
 * lists or null. Rows read their video id, artist and album from the flex columns' navigation
 * endpoints. A playlist continuation gives its next token, set-video ids and durations. Each test
 * builds its response by hand from row, so only the fields that helper and its extra text add are
 * present.
 */
package com.music.bitchord.data

import com.music.bitchord.data.innertube.InnertubeParser
import com.music.bitchord.data.model.SearchResult
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class InnertubeParserTest {
    private fun json(text: String): JsonObject = Json.parseToJsonElement(text).jsonObject

    /**
     * Builds one list row. The first column holds the title, linked to a watch endpoint only when
     * id is non-null. The second holds an artist run Ana and an album run Sol, told apart by their
     * page types. extra is spliced in just before flexColumns, so it must end with a comma.
     */
    private fun row(id: String?, title: String, extra: String = "") = """{"musicResponsiveListItemRenderer":{$extra
        "flexColumns":[
          {"musicResponsiveListItemFlexColumnRenderer":{"text":{"runs":[{"text":"$title"${id?.let { ""","navigationEndpoint":{"watchEndpoint":{"videoId":"$it"}}""" } ?: ""}}]}}},
          {"musicResponsiveListItemFlexColumnRenderer":{"text":{"runs":[{"text":"Ana","navigationEndpoint":{"browseEndpoint":{"browseId":"UCana","browseEndpointContextSupportedConfigs":{"browseEndpointContextMusicConfig":{"pageType":"MUSIC_PAGE_TYPE_ARTIST"}}}}},{"text":" • "},{"text":"Sol","navigationEndpoint":{"browseEndpoint":{"browseId":"MPREb_sol","browseEndpointContextSupportedConfigs":{"browseEndpointContextMusicConfig":{"pageType":"MUSIC_PAGE_TYPE_ALBUM"}}}}}]}}}]}}"""

    @Test
    fun emptyResponsesGiveEmptyResults() {
        assertTrue(InnertubeParser.parseHome(json("{}")).isEmpty())
        val page = InnertubeParser.parseSearchPage(json("{}"))
        assertTrue(page.rows.isEmpty())
        assertNull(page.continuation)
        assertNull(InnertubeParser.parsePlaylistShelf(json("{}")))
        assertTrue(InnertubeParser.parseSearchSuggestions(json("{}")).isEmpty())
    }

    @Test
    fun missingFieldsAreNullAndRowsWithoutVideoAreSkipped() {
        val shelf = json("""{"contents":{"musicShelfRenderer":{"contents":[${row("v1", "Uno")},${row(null, "Sin id")}]}}}""")
        // The row without a video id must be dropped, so single() fails if the parser keeps it.
        val rows = InnertubeParser.parseSearchPage(shelf, videos = false).rows
        val song = (rows.single() as SearchResult.Track).song
        assertEquals("v1", song.videoId)
        assertEquals("Ana", song.artist)
        assertEquals("Sol", song.albumName)
        // The row has no thumbnail, fixed columns or playlistItemData, so these stay null instead
        // of failing.
        assertNull(song.thumbnailUrl)
        assertNull(song.durationSeconds)
        assertNull(song.setVideoId)
    }

    @Test
    fun playlistContinuationCarriesTokenAndSetVideoIds() {
        // The non-null assertion relies on a shelf with contents; an empty object gives null, as
        // the first test checks.
        val page = InnertubeParser.parsePlaylistShelf(json("""{"continuationContents":{"musicPlaylistShelfContinuation":{
            "contents":[${row("v2", "Dos", """"playlistItemData":{"videoId":"v2","playlistSetVideoId":"S2"},"fixedColumns":[{"musicResponsiveListItemFixedColumnRenderer":{"text":{"runs":[{"text":"3:25"}]}}}],""")}],
            "continuations":[{"nextContinuationData":{"continuation":"NEXT"}}]}}}"""))!!
        assertEquals("NEXT", page.continuation)
        assertEquals("S2", page.songs.single().setVideoId)
        // The fixed column's 3:25 reads as 3 × 60 + 25 = 205 seconds.
        assertEquals(205, page.songs.single().durationSeconds)
    }
}
