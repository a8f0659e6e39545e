package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState

private suspend fun updateCheck(
    availableUpdate: MutableState<DesktopUpdateChecker.UpdateInfo?>,
    updateMessage: MutableState<String?>,
) {
    // Stored first so the check below sees this run's result; null covers both no update and a
    // failed check.
    val info = DesktopUpdateChecker.check()
    availableUpdate.value = info
    // Only a manual request reports "already up to date" or the last failure.
    if (com.music.bitchord.desktop.WiwyAccount.updateRequest > 0 && availableUpdate.value == null) {
        updateMessage.value =
            DesktopUpdateChecker.lastFailure
                ?: "Ya tienes la versión más reciente: ${DesktopUpdateChecker.currentVersion}"
    }
}
