package com.music.bitchord.desktop

import com.music.bitchord.data.model.Song
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** The time Replay looks back over; [days] null is every play. */
enum class DesktopReplayPeriod(val label: String, val days: Long?) {
    WEEK("7 días", 7),
    MONTH("30 días", 30),
    YEAR("Este año", 365),
    ALL("Siempre", null),
}

data class DesktopReplayHeroCard(val label: String, val value: String, val detail: String, val artworkUrl: String?)

/** A song of the chart: its [rank] from 1, how often and how long it was heard. */
data class DesktopReplayRow(val rank: Int, val song: Song, val plays: Int, val minutes: Long)

/** Replay of a period: the hero cards, the ranked songs, and [memberSince], the first play ever (epoch ms). */
data class DesktopReplaySummary(val cards: List<DesktopReplayHeroCard>, val rows: List<DesktopReplayRow>, val memberSince: Long?)

/** Listening figures from the plays that [DesktopPlaybackTracker] logs. */
object DesktopListeningStats {
    fun summary(period: DesktopReplayPeriod, now: Long = System.currentTimeMillis()): DesktopReplaySummary {
        val all = DesktopPlaybackTracker.plays()
        val plays = all.filter { play -> period.days?.let { play.playedAt >= now - it * 86_400_000 } ?: true }
        // Most plays first; as many plays, the longer heard first.
        val rows = plays.groupBy { it.song.videoId }.values
            .sortedWith(compareByDescending<List<DesktopPlay>> { it.size }.thenByDescending { p -> p.sumOf { it.heardMs } })
            .take(50)
            .mapIndexed { i, p -> DesktopReplayRow(i + 1, p.last().song, p.size, p.sumOf { it.heardMs } / 60_000) }
        val minutes = plays.sumOf { it.heardMs } / 60_000
        val cards = buildList {
            add(DesktopReplayHeroCard("Minutos escuchados", "$minutes", "${plays.size} reproducciones", rows.firstOrNull()?.song?.thumbnailUrl))
            rows.firstOrNull()?.let { add(DesktopReplayHeroCard("Tu canción", it.song.title, "${it.plays} reproducciones", it.song.thumbnailUrl)) }
            plays.groupBy { it.song.artist }.maxByOrNull { it.value.size }?.let { (artist, p) ->
                add(DesktopReplayHeroCard("Tu artista", artist, "${p.size} reproducciones", p.last().song.thumbnailUrl))
            }
        }
        return DesktopReplaySummary(cards, rows, all.minOfOrNull { it.playedAt })
    }
}

/** The month of the first play, as the cards show it; empty before any play. */
internal fun memberSince(summary: DesktopReplaySummary?): String = summary?.memberSince?.let {
    "Desde " + DateTimeFormatter.ofPattern("MMMM 'de' yyyy", Locale.forLanguageTag("es")).format(Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()))
}.orEmpty()
