/*
 * Checks Discord presence against the gateway at TestStandIns.discordUrl, whose presences can be
 * read back as JSON. Each test registers a token for a Discord user named after a random
 * eight-character id, then logs a new Wiwy user in. It logs out afterwards with logoutSession. The
 * id keeps each test's token, user and gateway entry apart from those of other tests. save calls
 * the token dialog's save function, and presence reads the gateway's entry for this user, so the
 * assertions check what reached the gateway.
 */
package com.music.bitchord.desktop

import TestStandIns
import androidx.compose.runtime.mutableStateOf
import com.music.bitchord.data.model.Song
import com.music.valdetec.desktop.DiscordRpcSetEnabled
import com.music.valdetec.desktop.DiscordSettingsSetActivityName
import com.music.valdetec.desktop.DiscordSettingsSetActivityType
import com.music.valdetec.desktop.DiscordSettingsSetButton2Visible
import com.music.valdetec.desktop.DiscordSettingsSetStatus
import com.music.valdetec.desktop.logoutSession
import java.net.URI
import java.util.UUID
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import stubs.servers.DiscordStandInUser
import stubs.servers.DiscordStandInUsers

/** Discord presence against its stand-in, for a new Wiwy user each test. */
class DesktopDiscordRpcTest {
    /**
     * The eight-character id appears in the token, user id, email and song id, so each test's
     * records do not collide.
     */
    private val id = UUID.randomUUID().toString().take(8)

    @BeforeTest
    fun signIn() {
        TestStandIns.accountUrl
        TestStandIns.discordUrl
        // Only this token is mapped to a user, so any other token is refused.
        DiscordStandInUsers.tokens["token-$id"] = DiscordStandInUser("user-$id", "dj_$id", "DJ $id")
        runBlocking { WiwyAccount.login("discord-$id@wiwy.test", "secreto1", true) }
    }

    @AfterTest
    fun signOut() = runBlocking { logoutSession() }

    /**
     * Results arrive from other threads, so this polls every 50 ms for up to 10 s.
     */
    private fun await(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError("waited for $what")
            Thread.sleep(50)
        }
    }

    /**
     * The save runs in a Default-dispatcher scope, so its network check finishes off the test
     * thread; callers poll with await. The last lambda sets dismissed when the dialog would close.
     */
    private fun save(token: String, error: androidx.compose.runtime.MutableState<String>, dismissed: androidx.compose.runtime.MutableState<Boolean>) =
        desktopDiscordTokenDialogSave(CoroutineScope(Dispatchers.Default), mutableStateOf(false), mutableStateOf(token), error) { dismissed.value = true }

    /** What the gateway holds for the test's Discord user, if anything. */
    private fun presence(): JsonObject? = Json.parseToJsonElement(URI("${TestStandIns.discordUrl}/stand-in/presences").toURL().readText())
        .jsonObject["user-$id"]?.jsonObject

    @Test
    fun aGoodTokenShowsItsUserAndABadOneTheMessage() {
        val error = mutableStateOf("")
        val dismissed = mutableStateOf(false)
        // A blank token gets its message at once, with no request and no need to wait.
        save("  ", error, dismissed)
        assertEquals("Pega tu token de Discord", error.value)
        // A refused token sets the error only after Discord answers, and the dialog stays open.
        save("otro-token", error, dismissed)
        await("Discord's answer") { error.value.startsWith("Discord no aceptó el token") }
        assertFalse(dismissed.value)
        // Surrounding spaces are trimmed: the stored token has none.
        save(" token-$id ", error, dismissed)
        await("dialog closed") { dismissed.value }
        assertEquals("DJ $id", DesktopDiscordSettings.userInfo.value?.name)
        assertEquals("token-$id", DesktopDiscordSettings.token.value)
    }

    @Test
    fun presenceShowsThePlayingSongUntilItIsTurnedOffOrTheUserLeaves() = runBlocking {
        // Token and settings are all set before presence is enabled, so the first activity already
        // carries them.
        DesktopDiscordSettings.setToken("token-$id", null)
        DiscordSettingsSetActivityName(DesktopDiscordSettings)("Mi música")
        DiscordSettingsSetActivityType(DesktopDiscordSettings)("playing")
        DiscordSettingsSetStatus(DesktopDiscordSettings)("dnd")
        DiscordSettingsSetButton2Visible(DesktopDiscordSettings)(false)
        val song = Song("v-$id", "Hips Don't Lie", "Shakira", "http://127.0.0.1:1/art/$id.png", "Oral Fixation", 200)
        // The song is reported as playing with its 200 s length; presence takes the current song
        // from DesktopScrobbling.
        DesktopScrobbling.onPlaybackStateChanged(DesktopPlaybackState(song, isPlaying = true, durationMs = 200_000))
        DiscordRpcSetEnabled(DesktopDiscordRpc)(true)
        await("the song at the gateway") { presence()?.get("activities")?.jsonArray?.isNotEmpty() == true }
        val presence = presence()!!
        assertEquals("dnd", presence["status"]!!.jsonPrimitive.content)
        val activity = presence["activities"]!!.jsonArray.single().jsonObject
        // The activity type "playing" reaches the gateway as "0".
        assertEquals(listOf("Mi música", "0", "Hips Don't Lie", "Shakira"), listOf("name", "type", "details", "state").map { activity[it]!!.jsonPrimitive.content })
        // With the second button hidden, only one button label and one URL are sent.
        assertEquals(listOf("Escuchar"), activity["buttons"]!!.jsonArray.map { it.jsonPrimitive.content })
        assertEquals(listOf("https://www.youtube.com/watch?v=v-$id"), activity["metadata"]!!.jsonObject["button_urls"]!!.jsonArray.map { it.jsonPrimitive.content })
        assertTrue(activity["assets"]!!.jsonObject["large_image"]!!.jsonPrimitive.content.startsWith("mp:external/"))
        assertTrue("start" in activity["timestamps"]!!.jsonObject)
        // A null playback state empties the activities but keeps the presence entry.
        DesktopScrobbling.onPlaybackStateChanged(null)
        await("cleared") { presence()?.get("activities")?.jsonArray?.isEmpty() == true }
        // Disabling presence removes the user's entry altogether; enabling it again brings the
        // entry back.
        DiscordRpcSetEnabled(DesktopDiscordRpc)(false)
        await("off") { presence() == null }
        DiscordRpcSetEnabled(DesktopDiscordRpc)(true)
        await("on again") { presence() != null }
        // Logging the Wiwy user out also removes the entry.
        logoutSession()
        await("signed out") { presence() == null }
    }
}
