/*
 * Holds the Discord Rich Presence options, each a stored per-user setting exposed as a read-only
 * StateFlow with a matching setter. The settings are loaded when the object is first used and
 * again through reloadForUser, whose list must cover every one of them. The token and its account
 * are written together by setToken, and the account is stored as JSON text.
 */
package com.music.bitchord.desktop

import com.my.kizzy.rpc.UserInfo
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json

/** Discord Rich Presence settings, kept per Wiwy user. */
object DesktopDiscordSettings {
    private val on = userFlag("discord_enabled", false)
    private val name = userText("discord_activity_name", "WiwyMusic")
    private val type = userText("discord_activity_type", "listening")
    private val discordStatus = userText("discord_status", "online")
    private val details = userFlag("discord_use_details", true)
    private val advanced = userFlag("discord_advanced_mode", false)
    private val text1 = userText("discord_button1_text", "Escuchar")
    private val visible1 = userFlag("discord_button1_visible", true)
    private val text2 = userText("discord_button2_text", "WiwyMusic")
    private val visible2 = userFlag("discord_button2_visible", true)
    private val userToken = userText("discord_token")
    /**
     * The account is stored as JSON text. An empty string, or text that no longer parses as
     * UserInfo, reads back as null, and saving null writes the empty string.
     */
    private val user = DesktopUserSetting<UserInfo?>(
        "discord_user", null,
        { key, default -> string(key, "").takeIf { it.isNotEmpty() }?.let { runCatching { Json.decodeFromString<UserInfo>(it) }.getOrNull() } ?: default },
        { key, value -> saveString(key, value?.let { Json.encodeToString(UserInfo.serializer(), it) }.orEmpty()) },
    )

    val enabled: StateFlow<Boolean> = on.flow
    val activityName: StateFlow<String> = name.flow
    /** listening, playing, watching or competing. */
    val activityType: StateFlow<String> = type.flow
    /** online, idle, dnd or invisible. */
    val status: StateFlow<String> = discordStatus.flow
    val useDetails: StateFlow<Boolean> = details.flow
    val advancedMode: StateFlow<Boolean> = advanced.flow
    val button1Text: StateFlow<String> = text1.flow
    val button1Visible: StateFlow<Boolean> = visible1.flow
    val button2Text: StateFlow<String> = text2.flow
    val button2Visible: StateFlow<Boolean> = visible2.flow
    /** The Discord user token ("" when none) and the account it belongs to. */
    val token: StateFlow<String> = userToken.flow
    val userInfo: StateFlow<UserInfo?> = user.flow

    /**
     * Runs on first access of the object, so the settings are loaded before any member is first
     * used.
     */
    init {
        reloadForUser()
    }

    /** Loads the signed-in user's values; the defaults while signed out. */
    fun reloadForUser() {
        // A setting missing from this list is not reloaded when the signed-in user changes, so
        // each new setting must be added here.
        listOf(on, name, type, discordStatus, details, advanced, text1, visible1, text2, visible2, userToken, user).forEach { it.reload() }
    }

    fun setEnabled(value: Boolean) = on.set(value)
    fun setActivityName(value: String) = name.set(value)
    fun setActivityType(value: String) = type.set(value)
    fun setStatus(value: String) = discordStatus.set(value)
    fun setUseDetails(value: Boolean) = details.set(value)
    fun setAdvancedMode(value: Boolean) = advanced.set(value)
    fun setButton1Text(value: String) = text1.set(value)
    fun setButton1Visible(value: Boolean) = visible1.set(value)
    fun setButton2Text(value: String) = text2.set(value)
    fun setButton2Visible(value: Boolean) = visible2.set(value)

    /**
     * Clearing the sign-in is setToken("", null), which stores empty text for both entries. The
     * account is written first, then the token.
     */
    fun setToken(value: String, info: UserInfo?) {
        user.set(info)
        userToken.set(value)
    }
}
