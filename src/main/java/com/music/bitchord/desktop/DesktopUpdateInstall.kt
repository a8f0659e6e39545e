package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

/**
 * Runs the installer update and then exits the application. If it is cancelled, the updater is
 * reset. If it fails, [DesktopInstallerUpdater.fail] shows the error and the update job is cleared.
 */
internal suspend fun installDesktopUpdate(
    update: DesktopUpdateChecker.UpdateInfo,
    onExitApplication: () -> Unit,
    macUpdateJob: MutableState<Job?>,
) {
    try {
        DesktopInstallerUpdater.update(update)
        // Reached only when update returns without throwing.
        onExitApplication()
    } catch (ce: CancellationException) {
        DesktopInstallerUpdater.reset()
        // Caught before Throwable so a cancelled install resets rather than showing an error;
        // rethrowing keeps the coroutine cancelled.
        throw ce
    } catch (t: Throwable) {
        DesktopInstallerUpdater.fail(t.message ?: "No se pudo instalar la actualización.")
        macUpdateJob.value = null
    }
}
