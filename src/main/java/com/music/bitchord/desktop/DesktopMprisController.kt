/*
 * Puts the player on the Linux session bus as one object at PATH that answers the MPRIS root and
 * player interfaces and the Properties interface. Bus calls such as Play, Next or PlayPause go
 * straight to the constructor's callbacks. update replaces a cached map of player properties and
 * signals PropertiesChanged with only the keys whose values differ. Get and GetAll build their
 * answer from that map on each call and add a Position computed at read time. On macOS or Windows,
 * or when connecting fails, there is no connection, so update only stores fields and stop does
 * nothing.
 */
package com.music.bitchord.desktop

import com.music.bitchord.data.model.durationMillis
import com.music.valdetec.desktop.DesktopPlatform
import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.exceptions.DBusExecutionException
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.Variant

/**
 * Bus callers address these interface names, and dbus-java maps their calls onto the methods by
 * name, so the method names must keep this exact spelling.
 */
@DBusInterfaceName("org.mpris.MediaPlayer2")
interface MprisRoot : DBusInterface {
    fun Raise()
    fun Quit()
}

@DBusInterfaceName("org.mpris.MediaPlayer2.Player")
interface MprisPlayer : DBusInterface {
    fun Play()
    fun Pause()
    fun PlayPause()
    fun Stop()
    fun Next()
    fun Previous()
    fun Seek(offset: Long)
    fun SetPosition(trackId: DBusPath, position: Long)
    fun OpenUri(uri: String)
}

/**
 * The player on the Linux session bus as org.mpris.MediaPlayer2.wiwymusic, so the desktop's media keys and
 * widgets control it: the callbacks play, pause, toggle and skip; [update] tells them what plays.
 */
class DesktopMprisController(
    private val onPlay: () -> Unit,
    private val onPause: () -> Unit,
    private val onToggle: () -> Unit,
    private val onNext: () -> Unit,
    private val onPrevious: () -> Unit,
) : MprisRoot, MprisPlayer, Properties {
    @Volatile private var player: Map<String, Variant<*>> = playerProperties(null, false, "None", 1f)
    @Volatile private var state: DesktopPlaybackState? = null
    @Volatile private var rate = 1f
    /**
     * Null on macOS and Windows and whenever the session bus can't be reached. A private
     * connection is built, the object is exported and then the name is requested. If either step
     * throws, the new connection is closed before the error is rethrown to the outer runCatching,
     * which logs it and yields null.
     */
    private val connection: DBusConnection? =
        if (DesktopPlatform.isMac() || DesktopPlatform.isWindows()) null
        else runCatching {
            DBusConnectionBuilder.forSessionBus().withShared(false).build().also { bus ->
                runCatching {
                    bus.exportObject(PATH, this)
                    bus.requestBusName(NAME)
                }.onFailure { bus.close() }.getOrThrow()
            }
        }.onFailure { DesktopTrackLog.log("MPRIS unavailable: ${it.message}") }.getOrNull()

    /**
     * Stores state and rate, rebuilds the map and compares it key by key with the previous one.
     * Position is left out because it is derived on read: a call that changes only positionMs
     * gives an empty changed map and sends no signal, but the new map is still stored.
     */
    fun update(state: DesktopPlaybackState?, shuffle: Boolean, loopStatus: String, rate: Float) {
        this.state = state
        this.rate = rate
        val next = playerProperties(state, shuffle, loopStatus, rate)
        val changed = next.filter { (key, value) -> key != "Position" && player[key] != value }
        player = next
        if (changed.isEmpty()) return
        // Sends the changed keys with no invalidated names; a failed send is swallowed, and with
        // no connection nothing is sent.
        runCatching { connection?.sendMessage(Properties.PropertiesChanged(PATH, PLAYER, changed, emptyList())) }
    }

    /** Leaves the bus: the name goes with the connection. */
    fun stop() {
        runCatching { connection?.close() }
    }

    override fun getObjectPath() = PATH
    /**
     * Raise and Quit do nothing, which matches CanRaise and CanQuit being reported as false.
     */
    override fun Raise() = Unit
    override fun Quit() = Unit
    override fun Play() = onPlay()
    override fun Pause() = onPause()
    override fun PlayPause() = onToggle()
    /**
     * Stop is handled as a pause.
     */
    override fun Stop() = onPause()
    override fun Next() = onNext()
    override fun Previous() = onPrevious()
    /**
     * Seek, SetPosition and OpenUri are accepted and ignored; CanSeek is false and no URI schemes
     * are listed.
     */
    override fun Seek(offset: Long) = Unit
    override fun SetPosition(trackId: DBusPath, position: Long) = Unit
    override fun OpenUri(uri: String) = Unit

    /**
     * Any interface name other than the two throws DBusExecutionException back to the caller.
     * Player Position example: positionMs 5000, sampled 2 s ago while playing at rate 1, gives
     * 5000·1000 + 2,000,000,000 / 1000 · 1 = 7,000,000 µs; paused it stays 5,000,000, and with no
     * state it is 0.
     */
    private fun properties(iface: String): Map<String, Variant<*>> = when (iface) {
        ROOT -> mapOf(
            "Identity" to Variant("WiwyMusic"), "CanQuit" to Variant(false), "CanRaise" to Variant(false),
            "HasTrackList" to Variant(false), "SupportedUriSchemes" to Variant(arrayOf<String>(), "as"),
            "SupportedMimeTypes" to Variant(arrayOf<String>(), "as"),
        )
        // Read when asked: the position sampled with the state, moved on by the time since while playing.
        PLAYER -> player + ("Position" to Variant(state?.let { it.positionMs * 1000 + if (it.isPlaying) ((System.nanoTime() - it.positionSampledAtNanos) / 1000 * rate).toLong() else 0 } ?: 0L))
        else -> throw DBusExecutionException("No interface $iface")
    }

    /**
     * Reads from the same map that GetAll returns and casts the Variant to the caller's type
     * without a check; an unknown property throws.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <A : Any?> Get(iface: String, property: String): A =
        (properties(iface)[property] ?: throw DBusExecutionException("No property $property")) as A

    override fun <A : Any?> Set(iface: String, property: String, value: A) =
        throw DBusExecutionException("$property is read-only")

    override fun GetAll(iface: String): Map<String, Variant<*>> = properties(iface)

    companion object {
        const val NAME = "org.mpris.MediaPlayer2.wiwymusic"
        const val PATH = "/org/mpris/MediaPlayer2"
        private const val ROOT = "org.mpris.MediaPlayer2"
        private const val PLAYER = "org.mpris.MediaPlayer2.Player"

        /** An object path for the track: letters and digits kept, anything else as _ and its hex code. */
        internal fun trackId(videoId: String) = DBusPath(
            "/com/wiwymusic/track/" + videoId.map { if (it.isLetterOrDigit() && it.code < 128) "$it" else "_%02x".format(it.code) }.joinToString(""),
        )

        // Times go out in microseconds: a duration of 180,000 ms gives an mpris:length of
        // 180,000,000. With no song, PlaybackStatus is Stopped and Metadata is empty.
        private fun playerProperties(state: DesktopPlaybackState?, shuffle: Boolean, loopStatus: String, rate: Float): Map<String, Variant<*>> {
            val song = state?.song
            // state can't be null here because song was read from it, so state.durationMs below
            // needs no null check.
            val metadata = if (song == null) emptyMap() else buildMap<String, Variant<*>> {
                put("mpris:trackid", Variant(trackId(song.videoId)))
                put("xesam:title", Variant(song.title))
                put("xesam:artist", Variant(listOf(song.artist), "as"))
                song.albumName?.let { put("xesam:album", Variant(it)) }
                song.thumbnailUrl?.let { put("mpris:artUrl", Variant(it)) }
                // Takes the state's duration when it is positive and otherwise asks the song; a
                // result of zero or less leaves mpris:length out.
                val length = state.durationMs.takeIf { it > 0 } ?: song.durationMillis()
                if (length > 0) put("mpris:length", Variant(length * 1000))
            }
            // Rate is pinned between a minimum and maximum of 1.0, and Volume falls back to 1 when
            // there is no state.
            return mapOf(
                "PlaybackStatus" to Variant(if (song == null) "Stopped" else if (state.isPlaying) "Playing" else "Paused"),
                "LoopStatus" to Variant(loopStatus),
                "Rate" to Variant(rate.toDouble()),
                "Shuffle" to Variant(shuffle),
                "Volume" to Variant((state?.volume ?: 1f).toDouble()),
                "Position" to Variant((state?.positionMs ?: 0) * 1000),
                "Metadata" to Variant(metadata, "a{sv}"),
                "MinimumRate" to Variant(1.0), "MaximumRate" to Variant(1.0),
                "CanGoNext" to Variant(true), "CanGoPrevious" to Variant(true), "CanPlay" to Variant(true),
                "CanPause" to Variant(true), "CanSeek" to Variant(false), "CanControl" to Variant(true),
            )
        }
    }
}
