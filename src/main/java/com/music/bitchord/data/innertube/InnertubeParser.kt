/*
 * Turns InnerTube JSON answers into the app's model types. Most readers first locate renderers by
 * key anywhere in the tree with find (a lazy depth-first walk in document order). They then read
 * fields through at and str, which yield null instead of throwing on a missing key, a wrong type
 * or an index out of range. Text comes from joined runs, with simpleText as the fallback. songOf
 * and browseOf turn a list row into a Song or a BrowseItem, and items turns cards and rows into
 * ShelfItems. An entry missing a required field is dropped; the rest of the page is still read.
 */
package com.music.bitchord.data.innertube

import com.music.bitchord.data.YtMusicRepository.SearchPage
import com.music.bitchord.data.YtMusicRepository.SongPage
import com.music.bitchord.data.model.Account
import com.music.bitchord.data.model.AccountChannel
import com.music.bitchord.data.model.ArtistItem
import com.music.bitchord.data.model.ArtistPage
import com.music.bitchord.data.model.ArtistSection
import com.music.bitchord.data.model.BrowseItem
import com.music.bitchord.data.model.BrowseType
import com.music.bitchord.data.model.HomeShelf
import com.music.bitchord.data.model.LibraryState
import com.music.bitchord.data.model.LikeStatus
import com.music.bitchord.data.model.MoodGenre
import com.music.bitchord.data.model.MoodGenreSection
import com.music.bitchord.data.model.SearchResult
import com.music.bitchord.data.model.ShelfItem
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.SongMenu
import com.music.bitchord.data.model.SubscriptionState
import com.music.bitchord.data.model.UserPlaylist
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/** Reads the parts of InnerTube (YouTube Music) responses the repository needs. */
object InnertubeParser {
    /**
     * Renderer keys searched for throughout: a list row, a two-row card and a carousel shelf.
     */
    private const val ROW = "musicResponsiveListItemRenderer"
    private const val CARD = "musicTwoRowItemRenderer"
    private const val CAROUSEL = "musicCarouselShelfRenderer"

    /**
     * One shelf per carousel found anywhere in the answer. A missing title becomes empty, and a
     * missing more button leaves moreBrowseId and moreParams null.
     */
    fun parseHome(json: JsonObject): List<HomeShelf> = json.find(CAROUSEL).map { shelf ->
        val h = shelf.at("header", "musicCarouselShelfBasicHeaderRenderer")
        val more = h.at("moreContentButton", "buttonRenderer", "navigationEndpoint", "browseEndpoint")
        HomeShelf(text(h.at("title")).orEmpty(), items(shelf["contents"]), moreBrowseId = more.str("browseId"), moreParams = more.str("params"))
    }.toList()

    /**
     * Continuation answers carry the same carousels, so the home reader is reused as is.
     */
    fun parseHomeContinuation(json: JsonObject): List<HomeShelf> = parseHome(json)

    /** The first continuation token of the page: its section list's, shelf's or grid's. */
    fun continuationToken(json: JsonObject): String? = json.find("nextContinuationData").firstOrNull().str("continuation")

    /**
     * Collects every card and row in the answer, across all shelves and grids, in document order.
     */
    fun parseLibraryItems(json: JsonObject): List<ShelfItem> = items(json)

    /**
     * Keeps only items whose browseId starts with "VL" but is not exactly "VLLM", and strips that
     * prefix, so "VLabc" becomes playlist "abc"; items with no browseId are dropped.
     */
    fun parseUserPlaylists(items: List<ShelfItem>): List<UserPlaylist> = items.mapNotNull { item ->
        item.browseId?.takeIf { it.startsWith("VL") && it != "VLLM" }?.let { UserPlaylist(it.removePrefix("VL"), item.title, item.thumbnailUrl) }
    }

    /**
     * One section per grid; since find descends into every grid, a button inside a nested grid is
     * also counted in the outer grid's section.
     */
    fun parseMoodAndGenres(json: JsonObject): List<MoodGenreSection> = json.find("gridRenderer").map { grid ->
        MoodGenreSection(text(grid.at("header", "gridHeaderRenderer", "title")).orEmpty(), grid.find("musicNavigationButtonRenderer").mapNotNull { b ->
            val be = b.at("clickCommand", "browseEndpoint")
            // A button missing its text, browseId or params is skipped rather than failing the
            // section.
            MoodGenre(text(b["buttonText"]) ?: return@mapNotNull null, be.str("browseId") ?: return@mapNotNull null, be.str("params") ?: return@mapNotNull null)
        }.toList())
    }.toList()

    fun parseArtistPage(json: JsonObject): ArtistPage {
        // The first song shelf anywhere supplies the top songs, the continuation token and the
        // bottom "more" browseId; when no shelf is found, all three are empty or null.
        val top = json.find("musicShelfRenderer").firstOrNull()
        return ArtistPage(
            songs = songs(top?.get("contents")),
            sections = json.find(CAROUSEL).map { s ->
                val h = s.at("header", "musicCarouselShelfBasicHeaderRenderer")
                val more = h.at("moreContentButton", "buttonRenderer", "navigationEndpoint", "browseEndpoint")
                // Built like parseHome's shelves, with each card or row wrapped as an ArtistItem.
                ArtistSection(text(h.at("title")).orEmpty(), items(s["contents"]).map { ArtistItem(it) }, moreBrowseId = more.str("browseId"), moreParams = more.str("params"))
            }.toList(),
            moreSongsSeeAllCtToken = token(top),
            moreSongsBrowseId = top.str("bottomEndpoint", "browseEndpoint", "browseId"),
            subscription = json.find("subscribeButtonRenderer").firstOrNull()?.let { b ->
                b.str("channelId")?.let { SubscriptionState(it, (b["subscribed"] as? JsonPrimitive)?.booleanOrNull == true) }
            },
        )
    }

    /** The songs of a continuation container ([com.music.bitchord.data.firstContainer]). */
    fun parseSongRows(container: JsonObject): List<Song> = songs(container["contents"])

    /** A section's next rows; the container's continuation token rides on the last one. */
    fun parseSectionSongs(container: JsonObject?): List<ArtistItem> {
        // Rows come from the container's own contents, not from any continuation of it.
        val rows = items(container?.get("contents")).map { ArtistItem(it) }
        // Without a token the rows are returned unchanged.
        val next = token(container) ?: return rows
        // The token is moved onto the last row, so rows [a, b, c] with token t give [a, b, c
        // carrying t]; with no rows the empty list is returned and the token is not kept.
        return if (rows.isEmpty()) rows else rows.dropLast(1) + rows.last().copy(continuationToken = next)
    }

    /**
     * True as soon as an editable playlist header appears anywhere in the answer.
     */
    fun parsePlaylistOwned(json: JsonObject): Boolean = json.find("musicEditablePlaylistDetailHeaderRenderer").any()

    /** The first song shelf of a page or continuation, with its next-page token. */
    fun parsePlaylistShelf(json: JsonObject): SongPage? =
        json.find("musicPlaylistShelfRenderer", "musicShelfRenderer", "musicPlaylistShelfContinuation", "musicShelfContinuation")
            .firstOrNull()?.let { SongPage(songs(it["contents"]), token(it)) }

    /** Every song row of a page, in order. */
    fun parseSongs(json: JsonObject): List<Song> = songs(json)

    /** The page header's title and artwork. */
    fun parseHeader(json: JsonObject): Pair<String?, String?> =
        json.find("musicResponsiveHeaderRenderer", "musicImmersiveHeaderRenderer", "musicHeaderRenderer").firstOrNull()
            .let { text(it.at("title")) to thumb(it.at("thumbnail")) }

    fun parseLibraryState(json: JsonObject): LibraryState {
        // Takes the first toggle button that has a like endpoint; when there is none, playlistId
        // is null and saved is false.
        val toggle = json.find("toggleButtonRenderer").firstOrNull { it.at("defaultServiceEndpoint", "likeEndpoint") != null }
        return LibraryState(toggle.str("defaultServiceEndpoint", "likeEndpoint", "target", "playlistId"), toggle.bool("isToggled"))
    }

    /** Search rows (top card, songs, pages) and the bucket's continuation; [videos] rows carry no album. */
    fun parseSearchPage(json: JsonObject, videos: Boolean = false): SearchPage {
        // Walks top cards and rows together in document order, so the top result keeps its place.
        // A row is tried as a song first and then as a browse page, and a row that is neither is
        // dropped.
        val rows = json.objects("musicCardShelfRenderer", ROW).mapNotNull { (key, r) ->
            if (key == ROW) songOf(r, videos)?.let { SearchResult.Track(it) } ?: browseOf(r)?.let { SearchResult.Browse(it) }
            else topResult(r)
        }.toList()
        // The continuation is the first nextContinuationData found anywhere in the answer.
        return SearchPage(rows, continuationToken(json))
    }

    fun parseSearchSuggestions(json: JsonObject): List<String> =
        json.find("searchSuggestionRenderer").mapNotNull { text(it["suggestion"]) }.toList()

    /**
     * Entries with no videoId or title are dropped. The artist is the whole short byline, and the
     * album is the first long-byline run that links to an album page.
     */
    fun parseWatchQueue(json: JsonObject): List<Song> = json.find("playlistPanelVideoRenderer").mapNotNull { v ->
        Song(
            v.str("videoId") ?: return@mapNotNull null, text(v["title"]) ?: return@mapNotNull null,
            text(v["shortBylineText"]).orEmpty(), thumb(v["thumbnail"]),
            albumName = runs(v["longBylineText"]).firstOrNull { typeOf(it) == BrowseType.ALBUM }.str("text"),
            durationSeconds = seconds(text(v["lengthText"])),
        )
    }.toList()

    fun parseSongMenu(json: JsonObject, videoId: String): SongMenu? {
        // Only the queue entry with the requested videoId counts; without one the menu is null.
        val v = json.find("playlistPanelVideoRenderer").firstOrNull { it.str("videoId") == videoId } ?: return null
        // Browse targets of the menu's navigation items, in order; the first beginning with "UC"
        // becomes the artist target and the first beginning with "MPREb" the album target.
        val ids = v.find("menuNavigationItemRenderer").mapNotNull { it.str("navigationEndpoint", "browseEndpoint", "browseId") }.toList()
        // The library toggle is the first toggle item that has a feedback endpoint. inLibrary is
        // true only when its default icon is LIBRARY_SAVED.
        val toggle = v.find("toggleMenuServiceItemRenderer").firstOrNull { it.at("defaultServiceEndpoint", "feedbackEndpoint") != null }
        // A missing or unknown like status falls back to INDIFFERENT.
        val like = v.find("likeButtonRenderer").firstOrNull().str("likeStatus")
        return SongMenu(
            videoId, ids.firstOrNull { it.startsWith("UC") }, ids.firstOrNull { it.startsWith("MPREb") },
            toggle.str("defaultIcon", "iconType") == "LIBRARY_SAVED",
            toggle.str("defaultServiceEndpoint", "feedbackEndpoint", "feedbackToken"),
            LikeStatus.entries.firstOrNull { it.name == like } ?: LikeStatus.INDIFFERENT,
        )
    }

    /**
     * The return inside let leaves parseAccount itself, so a header without an account name gives
     * null.
     */
    fun parseAccount(json: JsonObject): Account? = json.find("activeAccountHeaderRenderer").firstOrNull()?.let {
        Account(text(it["accountName"]) ?: return null, text(it["email"]), text(it["channelHandle"]), thumb(it["accountPhoto"]))
    }

    /**
     * Accounts without a name are skipped; selected is true only when isSelected is true.
     */
    fun parseAccountChannels(json: JsonObject): List<AccountChannel> = json.find("accountItem").mapNotNull {
        AccountChannel(text(it["accountName"]) ?: return@mapNotNull null, text(it["channelHandle"]), thumb(it["accountPhoto"]), it.bool("isSelected"))
    }.toList()

    /** The browseId of the watch page's Lyrics tab; null when the song has none. */
    fun parseLyricsBrowseId(json: JsonObject): String? = json.find("tabRenderer").map { it.at("endpoint", "browseEndpoint") }
        .firstOrNull { it.str("browseEndpointContextSupportedConfigs", "browseEndpointContextMusicConfig", "pageType") == "MUSIC_PAGE_TYPE_TRACK_LYRICS" }
        .str("browseId")

    /** The Lyrics tab's text. */
    fun parseLyrics(json: JsonObject): String? = json.find("musicDescriptionShelfRenderer").firstOrNull()?.let { text(it["description"]) }

    /** The timed-text addresses of a player answer's caption tracks. */
    fun parseCaptionTracks(json: JsonObject): List<String> =
        (json.at("captions", "playerCaptionsTracklistRenderer", "captionTracks") as? JsonArray).orEmpty().mapNotNull { it.str("baseUrl") }

    /** The artist part of a card subtitle such as "Artist • Album". */
    fun artistFromSubtitle(subtitle: String?): String = subtitle?.substringBefore(" • ")?.trim().orEmpty()

    private fun topResult(card: JsonObject): SearchResult? {
        // The title's first run decides the kind of result: a watch videoId makes it a track, and
        // otherwise it is a browse page.
        val title = runs(card["title"]).firstOrNull() ?: return null
        val name = title.str("text") ?: return null
        val groups = groups(runs(card["subtitle"]))
        title.str("navigationEndpoint", "watchEndpoint", "videoId")?.let { id ->
            val artist = groups.firstOrNull { g -> g.any { typeOf(it) == BrowseType.ARTIST } } ?: groups.getOrNull(1).orEmpty()
            return SearchResult.TopTrack(Song(id, name, joined(artist), thumb(card["thumbnail"])))
        }
        // A browse result needs both a browseId and a known page type, otherwise the card yields
        // nothing.
        val be = title.at("navigationEndpoint", "browseEndpoint")
        return BrowseItem(be.str("browseId") ?: return null, name, text(card["subtitle"]), thumb(card["thumbnail"]), browseType(be) ?: return null)
            .let { SearchResult.Browse(it) }
    }

    /**
     * With videos set, the album is not read from the byline.
     */
    private fun songOf(r: JsonObject, videos: Boolean = false): Song? {
        val cols = columns(r)
        // Prefers the playlist entry's videoId, then the first watch link in the title column; a
        // row with neither is not a song.
        val id = r.str("playlistItemData", "videoId")
            ?: runs(cols.getOrNull(0)).firstNotNullOfOrNull { it.str("navigationEndpoint", "watchEndpoint", "videoId") } ?: return null
        // The second flex column is the byline, which is split into groups at the bullet
        // separators.
        val byline = runs(cols.getOrNull(1))
        val groups = groups(byline)
        return Song(
            id, text(cols.getOrNull(0)) ?: return null,
            joined(groups.firstOrNull { g -> g.any { typeOf(it) == BrowseType.ARTIST } } ?: groups.first()),
            thumb(r["thumbnail"]),
            albumName = if (videos) null else byline.firstOrNull { typeOf(it) == BrowseType.ALBUM }.str("text"),
            durationSeconds = seconds(text(r.at("fixedColumns", 0, "musicResponsiveListItemFixedColumnRenderer", "text"))),
            setVideoId = r.str("playlistItemData", "playlistSetVideoId"),
        )
    }

    /**
     * Needs the row's own browse endpoint with a known page type, plus a title in the first
     * column.
     */
    private fun browseOf(r: JsonObject): BrowseItem? {
        val be = r.at("navigationEndpoint", "browseEndpoint")
        val cols = columns(r)
        return BrowseItem(be.str("browseId") ?: return null, text(cols.getOrNull(0)) ?: return null, text(cols.getOrNull(1)), thumb(r["thumbnail"]), browseType(be) ?: return null)
    }

    /** Cards and rows under [e], in order, as shelf items. */
    private fun items(e: JsonElement?): List<ShelfItem> = e.objects(CARD, ROW).mapNotNull { (key, r) ->
        if (key == CARD) ShelfItem(
            text(r["title"]) ?: return@mapNotNull null, text(r["subtitle"]), thumb(r["thumbnailRenderer"]),
            r.str("navigationEndpoint", "watchEndpoint", "videoId"), r.str("navigationEndpoint", "browseEndpoint", "browseId"),
        )
        else songOf(r)?.let { ShelfItem(it.title, text(columns(r).getOrNull(1)), it.thumbnailUrl, it.videoId) }
            ?: browseOf(r)?.let { ShelfItem(it.title, it.subtitle, it.thumbnailUrl, null, it.browseId) }
    }.toList()

    /**
     * Every row anywhere under e; rows that songOf cannot read are dropped.
     */
    private fun songs(e: JsonElement?): List<Song> = e.find(ROW).mapNotNull { songOf(it) }.toList()

    /**
     * Missing flex columns give null entries, so later columns keep their positions.
     */
    private fun columns(r: JsonObject): List<JsonElement?> =
        (r["flexColumns"] as? JsonArray).orEmpty().map { it.at("musicResponsiveListItemFlexColumnRenderer", "text") }

    /**
     * Reads only the first entry of the container's continuations array.
     */
    private fun token(container: JsonElement?): String? = container.str("continuations", 0, "nextContinuationData", "continuation")

    private fun runs(e: JsonElement?): List<JsonObject> = (e.at("runs") as? JsonArray).orEmpty().filterIsInstance<JsonObject>()

    private fun joined(runs: List<JsonObject>): String = runs.joinToString("") { it.str("text").orEmpty() }

    /**
     * Empty joined runs, including runs whose texts are all empty, fall back to simpleText; the
     * result is null when neither is present.
     */
    private fun text(e: JsonElement?): String? = joined(runs(e)).ifEmpty { e.str("simpleText") }

    /** Runs split at the " • " separators. */
    private fun groups(runs: List<JsonObject>): List<List<JsonObject>> =
        runs.fold(mutableListOf(mutableListOf<JsonObject>())) { acc, r ->
            if (r.str("text")?.trim() == "•") acc += mutableListOf<JsonObject>() else acc.last() += r
            acc
        }

    /**
     * The type of the run's link target, or null when the run has no browse link.
     */
    private fun typeOf(run: JsonObject?): BrowseType? = browseType(run.at("navigationEndpoint", "browseEndpoint"))

    /**
     * User channels count as artists; any other page type is null, which makes browseOf and
     * topResult drop the entry.
     */
    private fun browseType(be: JsonElement?): BrowseType? =
        when (be.str("browseEndpointContextSupportedConfigs", "browseEndpointContextMusicConfig", "pageType")) {
            "MUSIC_PAGE_TYPE_ARTIST", "MUSIC_PAGE_TYPE_USER_CHANNEL" -> BrowseType.ARTIST
            "MUSIC_PAGE_TYPE_ALBUM" -> BrowseType.ALBUM
            "MUSIC_PAGE_TYPE_PLAYLIST" -> BrowseType.PLAYLIST
            else -> null
        }

    /** The largest of the thumbnails under [e]. */
    private fun thumb(e: JsonElement?): String? = (e.findWithKey("thumbnails").firstOrNull()?.second as? JsonArray)?.lastOrNull().str("url")

    /**
     * Reads "m:ss" or "h:mm:ss" from left to right: "3:45" gives 3×60+45 = 225 and "1:02:03" gives
     * 3723. Any part that is not a number, including an empty string, makes the whole result null.
     */
    private fun seconds(text: String?): Int? =
        text?.split(':')?.fold(0) { acc, part -> acc * 60 + (part.trim().toIntOrNull() ?: return null) }

    /**
     * Int steps index arrays and String steps read object keys; a step on the wrong element type,
     * or one out of range, yields null, and null stays null for the rest of the path.
     */
    private fun JsonElement?.at(vararg path: Any): JsonElement? = path.fold(this) { e, k ->
        if (k is Int) (e as? JsonArray)?.getOrNull(k) else (e as? JsonObject)?.get(k as String)
    }

    /**
     * Only string primitives count; numbers, booleans and JSON null give null.
     */
    private fun JsonElement?.str(vararg path: Any): String? = (at(*path) as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * True only when the value at key is a primitive whose content is true.
     */
    private fun JsonElement?.bool(key: String): Boolean = (at(key) as? JsonPrimitive)?.booleanOrNull == true

    /** Every value under one of [keys], depth first in document order, with its key. */
    private fun JsonElement?.findWithKey(vararg keys: String): Sequence<Pair<String, JsonElement>> = sequence {
        // The walk is lazy, so callers using firstOrNull stop at the first match.
        when (val e = this@findWithKey) {
            is JsonObject -> for ((k, v) in e) {
                // A match is yielded and then descended into, so a matching key nested inside it
                // comes after its parent.
                if (k in keys) yield(k to v)
                yieldAll(v.findWithKey(*keys))
            }
            is JsonArray -> for (v in e) yieldAll(v.findWithKey(*keys))
            else -> Unit
        }
    }

    /**
     * Keeps only matches whose value is an object, paired with the key that matched.
     */
    private fun JsonElement?.objects(vararg keys: String): Sequence<Pair<String, JsonObject>> =
        findWithKey(*keys).mapNotNull { (k, v) -> (v as? JsonObject)?.let { k to it } }

    /**
     * The same objects without their keys, for callers that search a single renderer kind.
     */
    private fun JsonElement?.find(vararg keys: String): Sequence<JsonObject> = objects(*keys).map { it.second }
}
