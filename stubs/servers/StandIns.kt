// Main that starts the WiwyMusic stand-in servers on 127.0.0.1, written for this project.
package stubs.servers

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 18081
    listOf(
        "account backend + premium-status (wiwymusic.backend.url, wiwymusic.admin.url)" to startAccountStandIn(port),
        "YouTube Music InnerTube (wiwymusic.innertube.url)" to startYouTubeMusicStandIn(port + 1),
        "Last.fm (wiwymusic.lastfm.url, add /2.0/) and ListenBrainz (wiwymusic.listenbrainz.url)" to startScrobbleStandIn(port + 2),
        "downloads host, update feed (wiwymusic.downloads.url)" to startUpdateFeedStandIn(port + 3),
        "Discord (wiwymusic.discord.url, add /api/v10; wiwymusic.discordgateway.url, ws:// and /gateway)" to startDiscordStandIn(port + 4),
        "music addon (paste in Ajustes > Fuentes de música; modules.json: a module index; /bare: no manifest)" to startAddonStandIn(port + 5),
        "lyrics providers (wiwymusic.<host>.url for lrclib, lrcred, binilyrics, betterlyrics, unison, paxsenix, lyricsplus, kugou, musixmatch, genius: add /<host>)" to startLyricsStandIn(port + 6),
        "canvas: TIDAL and Spotify (wiwymusic.tidal.url, .tidalresources.url, .spotify.url, .spotifycanvas.url: add /tidal, /tidalres, /spotify, /spotifycanvas)" to startCanvasStandIn(port + 7),
        "listen-together party server (wiwymusic.party.url)" to startPartyStandIn(port + 8),
        "translation (wiwymusic.translate.url; apertium with apertium-eng-spa)" to startTranslateStandIn(port + 9),
    ).forEach { (name, server) -> println("$name: ${server.baseUrl()}") }
    Thread.currentThread().join()
}
