/*
 * Keeps the tray menu's state (six bound actions, the title, the playing flag and a revision) and
 * renders it two ways from one entries() map: an AWT PopupMenu through fill, and
 * com.canonical.dbusmenu replies through Exported. Until bind runs, every action is a no-op.
 * publish stores a changed title or state, raises the revision and calls onChange, which the tray
 * controller sets. entries() is rebuilt on every read, so labels follow the current language.
 */
package com.music.bitchord.desktop

import java.awt.MenuItem
import java.awt.PopupMenu
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.annotations.Position
import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.Tuple
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.messages.DBusSignal
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

/**
 * Maps to (ia{sv}av): an id, its properties, and children, each child a Variant wrapping another
 * layout.
 */
@JvmSuppressWildcards
class DbusMenuLayout(
    @field:Position(0) val id: Int,
    @field:Position(1) val properties: Map<String, Variant<*>>,
    @field:Position(2) val children: List<Variant<*>>,
) : Struct()

/** Two values returned at once (dbus-java reads their types from the type arguments). */
class DbusMenuPair<A, B>(@field:Position(0) val first: A, @field:Position(1) val second: B) : Tuple()

/**
 * Maps to (ia{sv}), one element of GetGroupProperties' reply.
 */
@JvmSuppressWildcards
class DbusMenuItemProperties(@field:Position(0) val id: Int, @field:Position(1) val properties: Map<String, Variant<*>>) : Struct()

/**
 * Maps to (isvu), one event of EventGroup.
 */
@JvmSuppressWildcards
class DbusMenuEvent(
    @field:Position(0) val id: Int,
    @field:Position(1) val eventId: String,
    @field:Position(2) val data: Variant<*>,
    @field:Position(3) val timestamp: UInt32,
) : Struct()


/** The menu of a StatusNotifierItem, as hosts read it (libdbusmenu's protocol). */
@DBusInterfaceName("com.canonical.dbusmenu")
@JvmSuppressWildcards
interface DbusMenu : DBusInterface {
    fun GetLayout(parentId: Int, recursionDepth: Int, propertyNames: List<String>): DbusMenuPair<UInt32, DbusMenuLayout>
    fun GetGroupProperties(ids: List<Int>, propertyNames: List<String>): List<DbusMenuItemProperties>
    fun GetProperty(id: Int, name: String): Variant<*>
    fun Event(id: Int, eventId: String, data: Variant<*>, timestamp: UInt32)
    fun EventGroup(events: List<DbusMenuEvent>): List<Int>
    fun AboutToShow(id: Int): Boolean
    fun AboutToShowGroup(ids: List<Int>): DbusMenuPair<List<Int>, List<Int>>

    /**
     * The signal body is the new revision and the parent id whose subtree changed; the controller
     * always sends 0, the root.
     */
    class LayoutUpdated(path: String, val revision: UInt32, val parent: Int) : DBusSignal(path, revision, parent)
}

/**
 * The tray's menu: the song (only with one), play or pause, next, previous, now playing, settings and quit. [bind]
 * gives the actions, [publish] what plays; the tray shows it over D-Bus (Linux) or as an AWT popup.
 */
object DesktopTrayMenu {
    /**
     * An entry with a null action only shows its label, as the disabled title does.
     */
    private class Entry(val label: String, val enabled: Boolean = true, val action: (() -> Unit)? = null)

    /**
     * The list is indexed 0 to 5 in bind's parameter order, and entries() reads it by those
     * indexes.
     */
    @Volatile private var actions: List<() -> Unit> = List(6) { {} }
    @Volatile private var title: String? = null
    @Volatile private var isPlaying = false
    /**
     * The revision starts at 1 and rises once per change published. GetLayout returns it, so a
     * host can match it to a LayoutUpdated.
     */
    @Volatile internal var revision = 1
        private set
    /** Called after each change, so the tray shows the new menu. */
    @Volatile internal var onChange: () -> Unit = {}

    fun bind(
        onPlayPause: () -> Unit,
        onNext: () -> Unit,
        onPrevious: () -> Unit,
        onOpenNowPlaying: () -> Unit,
        onOpenSettings: () -> Unit,
        onQuit: () -> Unit,
    ) {
        actions = listOf(onPlayPause, onNext, onPrevious, onOpenNowPlaying, onOpenSettings, onQuit)
    }

    /**
     * The fields and the revision are updated before onChange, so the callback and any host
     * reading in response see the new menu.
     */
    fun publish(title: String?, isPlaying: Boolean) {
        if (title == this.title && isPlaying == this.isPlaying) return
        this.title = title
        this.isPlaying = isPlaying
        revision++
        onChange()
    }

    /** The entries by id (1, 2, ...); the song's title heads them, disabled, only while there is one. */
    private fun entries(): Map<Int, Entry> {
        // The list is read into a local once, so every entry comes from the same bind even if bind
        // runs concurrently.
        val actions = actions
        // buildMap keeps insertion order, so ids ascend. With no title there are six entries, ids
        // 2 to 7; id 1 simply does not exist.
        return buildMap {
            title?.let { put(1, Entry(it, enabled = false)) }
            put(2, Entry(if (isPlaying) DesktopStrings.get("widget_pause", "Pausar") else DesktopStrings.get("widget_play", "Reproducir"), action = actions[0]))
            put(3, Entry(DesktopStrings.get("widget_next", "Siguiente"), action = actions[1]))
            put(4, Entry(DesktopStrings.get("widget_previous", "Anterior"), action = actions[2]))
            put(5, Entry(DesktopStrings.get("now_playing", "Reproduciendo ahora"), action = actions[3]))
            put(6, Entry(DesktopStrings.get("settings", "Ajustes"), action = actions[4]))
            put(7, Entry(DesktopStrings.get("quit", "Salir"), action = actions[5]))
        }
    }

    /** An AWT popup with the same entries, for the AWT tray icon. */
    internal fun popup(): PopupMenu = PopupMenu().apply { fill(this) }

    /**
     * The popup is cleared and rebuilt, so each refill replaces the old items rather than adding
     * to them.
     */
    internal fun fill(menu: PopupMenu) {
        menu.removeAll()
        entries().values.forEach { entry ->
            menu.add(MenuItem(entry.label).apply {
                isEnabled = entry.enabled
                entry.action?.let { action -> addActionListener { action() } }
            })
        }
    }

    /** The menu as com.canonical.dbusmenu, exported by the StatusNotifierItem. */
    internal class Exported(private val path: String) : DbusMenu {
        override fun getObjectPath() = path

        /**
         * Id 0 is the root, which only declares a submenu. An unknown id, such as 1 when there is
         * no title, gets visible false instead of an error.
         */
        private fun properties(id: Int): Map<String, Variant<*>> {
            if (id == 0) return mapOf("children-display" to Variant("submenu"))
            val entry = entries()[id] ?: return mapOf("visible" to Variant(false))
            return mapOf("label" to Variant(entry.label), "enabled" to Variant(entry.enabled), "visible" to Variant(true))
        }

        /**
         * Only the root lists children, one level below it, so the reply is the same full tree
         * whatever recursionDepth is. Every property is sent whatever propertyNames asks for.
         */
        private fun layout(id: Int): DbusMenuLayout = DbusMenuLayout(
            id, properties(id),
            if (id == 0) entries().keys.map { Variant(layout(it), "(ia{sv}av)") } else emptyList(),
        )

        override fun GetLayout(parentId: Int, recursionDepth: Int, propertyNames: List<String>) =
            DbusMenuPair(UInt32(revision.toLong()), layout(parentId))

        /**
         * An empty id list means all items: the root first, then every entry.
         */
        override fun GetGroupProperties(ids: List<Int>, propertyNames: List<String>) =
            (ids.ifEmpty { listOf(0) + entries().keys }).map { DbusMenuItemProperties(it, properties(it)) }

        /**
         * A property the item lacks is returned as an empty string.
         */
        override fun GetProperty(id: Int, name: String): Variant<*> = properties(id)[name] ?: Variant("")

        /**
         * Only "clicked" runs an action; the title entry and unknown ids have none, so nothing
         * happens for them.
         */
        override fun Event(id: Int, eventId: String, data: Variant<*>, timestamp: UInt32) {
            if (eventId == "clicked") entries()[id]?.action?.invoke()
        }

        /**
         * Events run in order, and the empty reply reports no id as failing.
         */
        override fun EventGroup(events: List<DbusMenuEvent>): List<Int> {
            events.forEach { Event(it.id, it.eventId, it.data, it.timestamp) }
            return emptyList()
        }

        /**
         * Returning false tells the host the layout needs no update before it shows the menu.
         */
        override fun AboutToShow(id: Int) = false

        override fun AboutToShowGroup(ids: List<Int>) = DbusMenuPair<List<Int>, List<Int>>(emptyList(), emptyList())
    }
}
