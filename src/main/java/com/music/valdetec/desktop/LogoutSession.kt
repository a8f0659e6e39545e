/*
 * Logs out by resetting the shared WiwyAccount state in memory, then deleting the stored session
 * on the IO dispatcher.
 */
package com.music.valdetec.desktop

import com.music.bitchord.desktop.DesktopDiscordSettings
import com.music.bitchord.desktop.DesktopScrobbleSettings
import com.music.bitchord.desktop.DesktopYouTubeAuth
import com.music.bitchord.desktop.WiwyAccount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Cierra la sesión de la app. Limpia SIEMPRE el estado en memoria
 * y borra la sesión guardada.
 */
suspend fun logoutSession() {
    // Read before session is set to null; otherwise the saved session key could not be built.
    val id = WiwyAccount.session.value?.userId
    WiwyAccount.trialWelcome.value = null
    WiwyAccount.trialWelcomeCheckedFor = null
    DesktopYouTubeAuth.adopt(null)
    WiwyAccount.premium.value = false
    WiwyAccount.session.value = null
    DesktopScrobbleSettings.reloadForUser()
    DesktopDiscordSettings.reloadForUser()
    WiwyAccount.artists.value = emptyList()
    WiwyAccount.artistsReady.value = false
    WiwyAccount.showAccount = false
    WiwyAccount.accessError.value = null
    // Runs last, on IO; with a null id only last_user is removed.
    withContext(Dispatchers.IO) { clearSavedSession(id) }
}
