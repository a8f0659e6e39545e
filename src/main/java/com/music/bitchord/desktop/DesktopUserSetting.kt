/*
 * Keeps one per-user setting in a StateFlow. reload must run after the session changes to read the
 * key for the current user; set always updates the flow but persists only while signed in.
 * userFlag and userText build Boolean and String settings on DesktopPersistence's accessors.
 */
package com.music.bitchord.desktop

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * One setting of the signed-in Wiwy user, saved under "<key>:<user id>". Signed out it holds [default]
 * and saves nothing.
 */
internal class DesktopUserSetting<T>(
    private val key: String,
    private val default: T,
    private val read: DesktopPersistence.(String, T) -> T,
    private val write: DesktopPersistence.(String, T) -> Unit,
) {
    private val state = MutableStateFlow(default)
    val flow: StateFlow<T> = state

    fun reload() {
        // With key "eq" and user id "u1" the stored key is "eq:u1"; when signed out, the flow
        // falls back to default.
        state.value = WiwyAccount.session.value?.userId?.let { DesktopPersistence().read("$key:$it", default) } ?: default
    }

    fun set(value: T) {
        WiwyAccount.session.value?.userId?.let { DesktopPersistence().write("$key:$it", value) }
        state.value = value
    }
}

internal fun userFlag(key: String, default: Boolean) = DesktopUserSetting(key, default, DesktopPersistence::boolean, DesktopPersistence::saveBoolean)

internal fun userText(key: String, default: String = "") = DesktopUserSetting(key, default, DesktopPersistence::string, DesktopPersistence::saveString)
