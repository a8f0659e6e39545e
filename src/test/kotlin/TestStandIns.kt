import stubs.servers.baseUrl
import stubs.servers.startAccountStandIn
import stubs.servers.startScrobbleStandIn
import stubs.servers.startYouTubeMusicStandIn

/** Starts the stand-ins once per test run and points the program at them before it reads its settings. */
object TestStandIns {
    val accountUrl: String by lazy {
        startAccountStandIn().baseUrl().also {
            System.setProperty("wiwymusic.backend.url", it)
            System.setProperty("wiwymusic.admin.url", it)
        }
    }
    val innertubeUrl: String by lazy {
        startYouTubeMusicStandIn().baseUrl().also { System.setProperty("wiwymusic.innertube.url", it) }
    }
    val scrobbleUrl: String by lazy {
        startScrobbleStandIn().baseUrl().also {
            System.setProperty("wiwymusic.lastfm.url", "$it/2.0/")
            System.setProperty("wiwymusic.listenbrainz.url", it)
        }
    }
}
