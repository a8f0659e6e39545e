/*
 * Shows the app's tray icon, title and menu, choosing at construction between a StatusNotifierItem
 * on the D-Bus session bus (Linux) and an AWT TrayIcon (elsewhere), so at most one of connection
 * and trayIcon is non-null. setIcon, setIconPng and update first store the new state in the
 * volatile fields. On D-Bus they then emit signals, and the host rereads the properties, which
 * Item.GetAll builds from those fields. With AWT they queue the change on the event thread. init
 * routes DesktopTrayMenu changes to whichever tray exists, and stop undoes that hook, closes the
 * bus and removes the icon.
 */
package com.music.bitchord.desktop

import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.music.valdetec.desktop.DesktopPlatform
import java.awt.EventQueue
import java.awt.Image
import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.annotations.Position
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.exceptions.DBusExecutionException
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.messages.DBusSignal
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant
import org.jetbrains.skia.Data
import org.jetbrains.skia.Surface
import org.jetbrains.skia.svg.SVGDOM

@DBusInterfaceName("org.kde.StatusNotifierWatcher")
interface StatusNotifierWatcher : DBusInterface {
    fun RegisterStatusNotifierItem(service: String)
}

/**
 * The interface the exported Item answers on the bus; hosts call its four methods on clicks and
 * scrolls.
 */
@DBusInterfaceName("org.kde.StatusNotifierItem")
interface StatusNotifierItem : DBusInterface {
    fun Activate(x: Int, y: Int)
    fun SecondaryActivate(x: Int, y: Int)
    fun ContextMenu(x: Int, y: Int)
    fun Scroll(delta: Int, orientation: String)

    /**
     * These signals carry no data, so hosts respond by reading the matching property again through
     * Properties.
     */
    class NewTitle(path: String) : DBusSignal(path)
    class NewIcon(path: String) : DBusSignal(path)
    class NewToolTip(path: String) : DBusSignal(path)
}

/**
 * Maps to the D-Bus struct (iiay); the Position indexes give the field order on the wire.
 * IconPixmap is always sent as an empty list of these.
 */
class SniPixmap(@field:Position(0) val width: Int, @field:Position(1) val height: Int, @field:Position(2) val data: ByteArray) : Struct()

/**
 * Maps to (sa(iiay)ss); JvmSuppressWildcards keeps the generic types in the JVM signatures that
 * dbus-java reflects on free of wildcards.
 */
@JvmSuppressWildcards
class SniToolTip(
    @field:Position(0) val iconName: String,
    @field:Position(1) val icons: List<SniPixmap>,
    @field:Position(2) val title: String,
    @field:Position(3) val description: String,
) : Struct()

/**
 * The tray icon, whose menu is [DesktopTrayMenu]. On Linux a StatusNotifierItem on the session bus, registered with
 * the desktop's org.kde.StatusNotifierWatcher; on macOS and Windows an AWT tray icon. [available] while a tray holds it.
 */
class DesktopStatusNotifierController {
    /**
     * Any system that is neither macOS nor Windows takes the D-Bus path.
     */
    private val linux = !DesktopPlatform.isMac() && !DesktopPlatform.isWindows()
    /**
     * The directory is created lazily, on the first writeIcon or the first GetAll, since GetAll
     * reports it as IconThemePath.
     */
    private val iconDir: Path by lazy { Files.createTempDirectory("wiwymusic-tray") }
    /**
     * The icon name stays empty until the first writeIcon, and GetAll sends it as is.
     */
    @Volatile private var iconName = ""
    @Volatile private var title: String? = null
    @Volatile private var isPlaying = false
    private val item = Item()
    /**
     * The item and the menu are exported before the name is requested and registered, so they
     * already exist when the watcher or host looks them up. Any failure closes the bus and
     * rethrows, and the outer handler logs it and leaves the connection null. For pid 4321 the
     * name is org.kde.StatusNotifierItem-4321-1.
     */
    private val connection: DBusConnection? = if (!linux) null else runCatching {
        DBusConnectionBuilder.forSessionBus().withShared(false).build().also { bus ->
            val name = "org.kde.StatusNotifierItem-${ProcessHandle.current().pid()}-1"
            runCatching {
                bus.exportObject(ITEM_PATH, item)
                bus.exportObject(MENU_PATH, DesktopTrayMenu.Exported(MENU_PATH))
                bus.requestBusName(name)
                bus.getRemoteObject(WATCHER, "/StatusNotifierWatcher", StatusNotifierWatcher::class.java).RegisterStatusNotifierItem(name)
            }.onFailure { bus.close() }.getOrThrow()
        }
    }.onFailure { DesktopTrackLog.log("Tray unavailable: ${it.message}") }.getOrNull()
    /**
     * The tray icon is null on Linux, when no system tray is supported, or when adding the icon
     * fails. It starts as a blank 16×16 image until setIcon or setIconPng replaces it.
     */
    private val trayIcon: TrayIcon? = if (linux) null else runCatching {
        if (!SystemTray.isSupported()) return@runCatching null
        TrayIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "WiwyMusic", DesktopTrayMenu.popup()).also {
            it.isImageAutoSize = true
            SystemTray.getSystemTray().add(it)
        }
    }.onFailure { DesktopTrackLog.log("Tray unavailable: ${it.message}") }.getOrNull()

    /** Linux: a watcher registered the item; elsewhere: the system tray took the icon. */
    val available: Boolean = connection != null || trayIcon != null

    /**
     * The init block runs after connection and trayIcon are assigned, so the hook sees their final
     * values. D-Bus gets LayoutUpdated with the menu's new revision and parent 0 (the root), and a
     * send failure is ignored. AWT refills the popup on the event thread.
     */
    init {
        DesktopTrayMenu.onChange = {
            connection?.let { runCatching { it.sendMessage(DbusMenu.LayoutUpdated(MENU_PATH, UInt32(DesktopTrayMenu.revision.toLong()), 0)) } }
            trayIcon?.let { icon -> EventQueue.invokeLater { DesktopTrayMenu.fill(icon.popupMenu) } }
        }
    }

    /** The icon as SVG: a file of its own for the StatusNotifierItem, drawn to an image for the AWT icon. */
    fun setIcon(svg: ByteArray) = if (linux) writeIcon(svg, "svg") else setImage(svgImage(svg))

    /**
     * The PNG counterpart of setIcon: on Linux the bytes are written as they are, elsewhere they
     * are decoded with ImageIO.
     */
    fun setIconPng(png: ByteArray) = if (linux) writeIcon(png, "png") else setImage(ImageIO.read(png.inputStream()))

    /** The song's title (else WiwyMusic), marked while paused. */
    fun update(title: String?, isPlaying: Boolean) {
        // An unchanged title and state return early, so no signals are sent.
        if (title == this.title && isPlaying == this.isPlaying) return
        this.title = title
        this.isPlaying = isPlaying
        // Hosts then fetch Title and ToolTip, both built from shownTitle.
        signal(StatusNotifierItem.NewTitle(ITEM_PATH), StatusNotifierItem.NewToolTip(ITEM_PATH))
        trayIcon?.let { icon -> EventQueue.invokeLater { icon.toolTip = shownTitle() } }
    }

    /**
     * The menu hook is cleared first, so a later publish does not try to send on the closed bus.
     */
    fun stop() {
        DesktopTrayMenu.onChange = {}
        runCatching { connection?.close() }
        trayIcon?.let { icon -> EventQueue.invokeLater { SystemTray.getSystemTray().remove(icon) } }
    }

    /**
     * A title of "Song" while paused gives "Song (en pausa)"; a null title gives the default and
     * is never marked.
     */
    private fun shownTitle() = (title ?: "WiwyMusic") + if (title != null && !isPlaying) " (en pausa)" else ""

    /**
     * Earlier icon files are deleted first, so the directory holds only the current icon, which
     * the host finds by IconName inside IconThemePath. An example name is
     * wiwymusic-tray-123456789.svg.
     */
    private fun writeIcon(bytes: ByteArray, extension: String) {
        iconDir.toFile().listFiles()?.forEach { it.delete() }
        // A new name for each icon, so that hosts do not keep the old one cached.
        iconName = "wiwymusic-tray-${System.nanoTime()}"
        Files.write(iconDir.resolve("$iconName.$extension"), bytes)
        signal(StatusNotifierItem.NewIcon(ITEM_PATH))
    }

    private fun setImage(image: Image) {
        trayIcon?.let { icon -> EventQueue.invokeLater { icon.image = image } }
    }

    /**
     * setContainerSize scales the SVG to fill a 64×64 raster surface. The snapshot is then
     * converted through a Compose bitmap into an AWT Image.
     */
    private fun svgImage(svg: ByteArray, size: Int = 64): Image {
        val dom = SVGDOM(Data.makeFromBytes(svg))
        dom.setContainerSize(size.toFloat(), size.toFloat())
        val surface = Surface.makeRasterN32Premul(size, size)
        dom.render(surface.canvas)
        return surface.makeImageSnapshot().toComposeImageBitmap().toAwtImage()
    }

    /**
     * Each signal is sent separately and its failure is swallowed; without a connection nothing is
     * sent.
     */
    private fun signal(vararg signals: DBusSignal) {
        connection?.let { bus -> signals.forEach { runCatching { bus.sendMessage(it) } } }
    }

    /**
     * The click and scroll calls do nothing; ItemIsMenu true with Menu pointing at MENU_PATH tells
     * hosts to show the exported menu instead.
     */
    private inner class Item : StatusNotifierItem, Properties {
        override fun getObjectPath() = ITEM_PATH
        override fun Activate(x: Int, y: Int) = Unit
        override fun SecondaryActivate(x: Int, y: Int) = Unit
        override fun ContextMenu(x: Int, y: Int) = Unit
        override fun Scroll(delta: Int, orientation: String) = Unit

        /**
         * The map is rebuilt on every call from the current fields, and any interface other than
         * org.kde.StatusNotifierItem is refused. IconPixmap and ToolTip need an explicit signature
         * because an empty list carries no element type.
         */
        override fun GetAll(iface: String): Map<String, Variant<*>> {
            if (iface != ITEM) throw DBusExecutionException("No interface $iface")
            return mapOf(
                "Category" to Variant("ApplicationStatus"), "Id" to Variant("wiwymusic"), "Status" to Variant("Active"),
                "Title" to Variant(shownTitle()), "WindowId" to Variant(0), "IconName" to Variant(iconName),
                "IconThemePath" to Variant(iconDir.toString()), "IconPixmap" to Variant(emptyList<SniPixmap>(), "a(iiay)"),
                "OverlayIconName" to Variant(""), "AttentionIconName" to Variant(""),
                "ToolTip" to Variant(SniToolTip("", emptyList(), shownTitle(), ""), "(sa(iiay)ss)"),
                "ItemIsMenu" to Variant(true), "Menu" to Variant(DBusPath(MENU_PATH)),
            )
        }

        /**
         * Get looks the property up in GetAll's map, throws for an unknown name and casts the
         * value unchecked to the caller's type.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <A : Any?> Get(iface: String, property: String): A =
            (GetAll(iface)[property] ?: throw DBusExecutionException("No property $property")) as A

        /**
         * Every property is read-only, so Set always throws.
         */
        override fun <A : Any?> Set(iface: String, property: String, value: A) = throw DBusExecutionException("$property is read-only")
    }

    /**
     * ITEM_PATH and MENU_PATH are the object paths exported above; the menu path is also sent as
     * the Menu property and in LayoutUpdated.
     */
    companion object {
        const val ITEM_PATH = "/StatusNotifierItem"
        const val MENU_PATH = "/MenuBar"
        private const val ITEM = "org.kde.StatusNotifierItem"
        private const val WATCHER = "org.kde.StatusNotifierWatcher"
    }
}
