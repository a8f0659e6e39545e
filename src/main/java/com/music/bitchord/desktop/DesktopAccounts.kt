package com.music.bitchord.desktop

import com.music.valdetec.desktop.WiwyLocalCredentials
import java.security.MessageDigest
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** A YouTube Music (Google) account signed in on this desktop. */
@Serializable
data class DesktopGoogleAccount(val accountId: String, val name: String, val email: String?, val photoUrl: String?)

/**
 * The YouTube Music accounts of the Wiwy user signed in now ([WiwyAccount.owner]), and the active one. The list is kept
 * in the local credential store per Wiwy user, each account's cookie under a key of its own.
 */
object DesktopAccounts {
    @Serializable
    private data class Stored(val active: String? = null, val accounts: List<DesktopGoogleAccount> = emptyList(), val channels: Map<String, String> = emptyMap())

    private val json = Json { ignoreUnknownKeys = true }

    private fun listKey() = "youtube-accounts:${WiwyAccount.owner}"
    private fun cookieKey(id: String) = "youtube-cookie:${WiwyAccount.owner}:$id"

    private fun stored(): Stored =
        WiwyLocalCredentials.read(listKey())?.let { runCatching { json.decodeFromString<Stored>(it.decodeToString()) }.getOrNull() } ?: Stored()

    private fun save(s: Stored) {
        check(WiwyLocalCredentials.write(listKey(), json.encodeToString(s).encodeToByteArray())) { "No se pudo guardar la cuenta" }
    }

    @Synchronized
    fun accounts(): List<DesktopGoogleAccount> = stored().accounts

    @Synchronized
    fun activeAccountId(): String? = stored().active

    /** The channel stored with the active account; none unless one was stored. */
    @Synchronized
    fun activeProfileId(): String? = stored().let { s -> s.active?.let(s.channels::get) }

    /** Signs the InnerTube client in as the active account (its cookie), or out when there is none. Blocking. */
    @Synchronized
    fun activate() {
        DesktopYouTubeAuth.adopt(activeAccountId()?.let { WiwyLocalCredentials.read(cookieKey(it))?.decodeToString() })
    }

    /** The id an account keeps however often it signs in: from its email, else its name. */
    fun idOf(name: String, email: String?): String =
        MessageDigest.getInstance("SHA-1").digest((email ?: name).lowercase().toByteArray()).take(8).joinToString("") { "%02x".format(it) }

    /** Adds [account] with its [cookie] (or replaces the one with the same id) and makes it active. */
    @Synchronized
    fun add(account: DesktopGoogleAccount, cookie: String) {
        check(WiwyLocalCredentials.write(cookieKey(account.accountId), cookie.encodeToByteArray())) { "No se pudo guardar la cuenta" }
        val s = stored()
        save(s.copy(active = account.accountId, accounts = s.accounts.filter { it.accountId != account.accountId } + account))
    }

    /** Makes the account [id] the active one; an unknown id changes nothing. */
    @Synchronized
    fun select(id: String) {
        val s = stored()
        if (s.accounts.any { it.accountId == id }) save(s.copy(active = id))
    }

    /** Forgets the account [id]; when it was the active one, the next account becomes active, else the desktop signs out. */
    @Synchronized
    fun remove(id: String) {
        val s = stored()
        val index = s.accounts.indexOfFirst { it.accountId == id }
        if (index < 0) return
        val left = s.accounts - s.accounts[index]
        val active = if (s.active != id) s.active else left.getOrNull(index.coerceAtMost(left.size - 1))?.accountId
        save(Stored(active, left, s.channels - id))
        WiwyLocalCredentials.remove(cookieKey(id))
        activate()
    }
}
