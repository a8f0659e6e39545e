/*
 * Runs the desktop account settings: it signs in through the browser, picks an account, signs out,
 * and draws the YouTube Music section that starts these actions. The signed-in accounts, the
 * active account id and the active profile id are shared MutableState values. readAccounts writes
 * all three after every change. The busy text and the pending sign-in deferred stop a second
 * sign-in from starting. The Composable only reads these values and sends clicks back through its
 * callbacks.
 */
package com.music.bitchord.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Reads the accounts, the active one and its channel into the app's state. */
internal suspend fun readAccounts(
    accounts: MutableState<List<DesktopGoogleAccount>>,
    activeAccountId: MutableState<String?>,
    activeProfileId: MutableState<String?>,
) {
    // All three reads run together on the IO dispatcher. The state values are written afterwards
    // on the caller's context, so the UI never sees a list from one read and an active id from
    // another.
    val (list, active, profile) = withContext(Dispatchers.IO) {
        Triple(DesktopAccounts.accounts(), DesktopAccounts.activeAccountId(), DesktopAccounts.activeProfileId())
    }
    accounts.value = list
    activeAccountId.value = active
    activeProfileId.value = profile
}

/**
 * "Iniciar sesión": opens the browser sign-in and waits for it. A browser that cannot start says why; a cancelled
 * sign-in changes nothing; a finished one becomes the active account.
 */
internal fun valdeTecDesktopAppSignIn(
    scope: CoroutineScope,
    signInBusy: MutableState<String?>,
    browserSignInCompletion: MutableState<CompletableDeferred<Unit>?>,
    accounts: MutableState<List<DesktopGoogleAccount>>,
    activeAccountId: MutableState<String?>,
    activeProfileId: MutableState<String?>,
    sessionRevision: MutableState<Int>,
) {
    // A click while the busy text is shown or a browser sign-in is pending returns at once, so two
    // sign-ins never overlap.
    if (signInBusy.value != null || browserSignInCompletion.value != null) return
    signInBusy.value = "Abriendo el navegador…"
    scope.launch {
        val completion = try {
            withContext(Dispatchers.IO) { DesktopYouTubeAuth.startBrowserSignIn() }
        } catch (e: Exception) {
            // Clearing the busy text here lets the user try again after the browser fails to
            // start.
            signInBusy.value = null
            DesktopPlayerHost.messages.value = e.message ?: "No se pudo abrir el navegador"
            return@launch
        }
        // The await below only starts after this call returns.
        waitForSignInCookie(completion, browserSignInCompletion, signInBusy)
        try {
            // When the Cancelar button cancels this deferred, or the scope is cancelled, await
            // throws CancellationException. That exception lands in the first catch, not the
            // general one.
            completion.await()
        } catch (e: CancellationException) {
            // The browser closed, "Cancelar", or the app left: the browser closes with it.
            completion.cancel()
            // The exception is not rethrown. A cancelled sign-in just ends quietly without a
            // message and without rereading the accounts.
            return@launch
        } catch (e: Exception) {
            DesktopPlayerHost.messages.value = e.message ?: "No se pudo iniciar sesión"
            return@launch
        } finally {
            // This runs on success, failure and cancellation alike. The pending sign-in is always
            // cleared, so the guard above lets a new sign-in start.
            browserSignInCompletion.value = null
        }
        // The accounts are reread only after a completed sign-in, so the new account is in the
        // list before activateAccountAndBump runs.
        readAccounts(accounts, activeAccountId, activeProfileId)
        activateAccountAndBump(sessionRevision)
    }
}

/** A picked account row: that account becomes the active one. */
internal fun valdeTecDesktopAppPickAccount(
    scope: CoroutineScope,
    account: DesktopGoogleAccount,
    accounts: MutableState<List<DesktopGoogleAccount>>,
    activeAccountId: MutableState<String?>,
    activeProfileId: MutableState<String?>,
    sessionRevision: MutableState<Int>,
) {
    // Picking the account that is already active does nothing. There is no store write, no reread
    // and no revision change.
    if (account.accountId == activeAccountId.value) return
    scope.launch {
        // The selection is stored before the reread, so readAccounts returns the newly chosen id
        // as the active one.
        withContext(Dispatchers.IO) { DesktopAccounts.select(account.accountId) }
        readAccounts(accounts, activeAccountId, activeProfileId)
        activateAccountAndBump(sessionRevision)
    }
}

/** "Cerrar sesión" on a row; a failure is told in the player's message line. */
internal fun valdeTecDesktopAppSignOut(
    scope: CoroutineScope,
    signInBusy: MutableState<String?>,
    account: DesktopGoogleAccount,
    accounts: MutableState<List<DesktopGoogleAccount>>,
    activeAccountId: MutableState<String?>,
    activeProfileId: MutableState<String?>,
    sessionRevision: MutableState<Int>,
) {
    scope.launch {
        try {
            signOutAccount(signInBusy, account, accounts, activeAccountId, activeProfileId, sessionRevision)
        } catch (e: Exception) {
            // Cancellation is rethrown so that it still stops the coroutine and is never shown as
            // a sign-out error.
            if (e is CancellationException) throw e
            DesktopPlayerHost.messages.value = e.message ?: "No se pudo cerrar la sesión"
        }
    }
}

/** Settings' "YouTube Music" section: the accounts, "Iniciar sesión", and the sign-in under way. */
@Composable
internal fun YouTubeMusicSettings(
    accounts: List<DesktopGoogleAccount>,
    activeAccountId: String?,
    signInBusy: String?,
    browserSignInCompletion: CompletableDeferred<Unit>?,
    onSignIn: () -> Unit,
    onPick: (DesktopGoogleAccount) -> Unit,
    onSignOut: (DesktopGoogleAccount) -> Unit,
) {
    SettingsSection("YouTube Music")
    accounts.forEach { account ->
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable { onPick(account) }.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            DesktopArtwork(account.photoUrl, Modifier.size(36.dp).clip(CircleShape))
            Column(Modifier.weight(1f)) {
                Text(account.name, style = MaterialTheme.typography.bodyLarge, color = Color.White)
                Text(account.email.orEmpty(), style = MaterialTheme.typography.bodySmall, color = desktopSecondary)
            }
            // The check mark appears only on the row whose id equals the active one. When
            // activeAccountId is null, no row gets it.
            if (account.accountId == activeAccountId) Icon(Icons.Rounded.CheckCircle, contentDescription = "Cuenta activa", tint = wiwyOrange)
            TextButton(onClick = { onSignOut(account) }) { Text("Cerrar sesión", color = Color.White) }
        }
    }
    // The subtitle asks for a first account when the list is empty, and offers to add another
    // otherwise.
    SettingsRow(Icons.Rounded.AccountCircle, "Iniciar sesión", if (accounts.isEmpty()) "Conecta tu cuenta de YouTube Music" else "Añade otra cuenta", onSignIn)
    signInBusy?.let { Text(it, color = desktopSecondary, modifier = Modifier.padding(horizontal = 12.dp)) }
    // This row shows only while a sign-in deferred is held. Pressing Cancelar sends that sign-in
    // into the cancellation branch of the await.
    browserSignInCompletion?.let { completion ->
        Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Completa el inicio de sesión en el navegador", color = desktopSecondary, modifier = Modifier.weight(1f))
            TextButton(onClick = { completion.cancel() }) { Text("Cancelar", color = Color.White) }
        }
    }
}
