package com.music.valdetec.desktop

import java.util.prefs.Preferences

/** Byte values kept in a preferences node (the registry on Windows, a plist on macOS, a file elsewhere). */
class LocalCredentialStore(private val node: Preferences) {
    fun read(key: String): ByteArray? = node.getByteArray(key, null)

    fun write(key: String, value: ByteArray): Boolean = runCatching { node.putByteArray(key, value); node.flush() }.isSuccess

    fun remove(key: String): Boolean = runCatching { node.remove(key); node.flush() }.isSuccess
}
