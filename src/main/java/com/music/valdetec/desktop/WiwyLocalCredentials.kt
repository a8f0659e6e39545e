/*
 * Routes byte-array read, write and remove by account key to a LocalCredentialStore on a
 * java.util.prefs user node.
 */
package com.music.valdetec.desktop

import java.util.prefs.Preferences

object WiwyLocalCredentials {
    /**
     * Non-Windows platforms use the macOS node name.
     */
    private val store = LocalCredentialStore(Preferences.userRoot().node(
        if (DesktopPlatform.isWindows()) "com.wiwymusic.windows.credentials.local" else "com.wiwymusic.macos.credentials.local"
    ))

    fun read(account: String): ByteArray? = store.read(account)
    fun write(account: String, value: ByteArray): Boolean = store.write(account, value)
    fun remove(account: String): Boolean = store.remove(account)
}
