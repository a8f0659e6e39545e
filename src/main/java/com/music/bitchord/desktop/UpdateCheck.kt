package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState

internal suspend fun updateCheck(
    availableUpdate: MutableState<DesktopUpdateChecker.UpdateInfo?>,
    updateMessage: MutableState<String?>,
    requestsAtOpen: Int,
) {
    // Stored first so the check below sees this run's result; null covers both no update and a
    // failed check.
    val info = DesktopUpdateChecker.check()
    availableUpdate.value = info
    // Only a manual request, one made since the app opened, reports "already up to date" or the last failure.
    if (WiwyAccount.updateRequest > requestsAtOpen && availableUpdate.value == null) {
        updateMessage.value =
            DesktopUpdateChecker.lastFailure
                ?: "Ya tienes la versión más reciente: ${DesktopUpdateChecker.currentVersion}"
    }
}
