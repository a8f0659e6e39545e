/*
 * Downloads a macOS disk image over HTTPS into a temp file while publishing progress through a
 * shared state flow. It then mounts the image and checks the bundle identifier, version and code
 * signature, and copies the app beside the installed bundle. The final swap is handed to a
 * detached bash script. update drives this path by calling download and then installAndRelaunch on
 * the IO dispatcher, and each stage deletes its own temporary files before rethrowing. The code
 * here sets only Downloading and Installing; reset and fail let callers set Idle or Failed.
 */
package com.music.valdetec.desktop

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import kotlin.io.deleteRecursively
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * In-app macOS updater.
 */
object DesktopMacUpdater {
    /**
     * One client is shared by every download; the NORMAL redirect policy follows redirects except
     * from HTTPS to HTTP.
     */
    private val http: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(15))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    /**
     * Downloading carries a fraction from 0 to 1, or null while the total size is unknown.
     */
    sealed interface State {
        data object Idle : State
        data class Downloading(val fraction: Float?) : State
        data object Installing : State
        data class Failed(val message: String) : State
    }

    private val mutableState = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = mutableState.asStateFlow()

    /**
     * The URL must parse, use exactly the lowercase "https" scheme and name a non-blank host
     * before anything is written to disk.
     */
    suspend fun download(downloadUrl: String): Path = withContext(Dispatchers.IO) {
        mutableState.value = State.Downloading(null)
        val uri = runCatching { URI(downloadUrl) }.getOrNull()
        check(
            uri != null &&
                uri.scheme == "https" &&
                !uri.host.isNullOrBlank()
        ) { "La dirección de actualización no es segura." }

        // The temp file is created before the request so the catch block can remove it on any
        // failure, including a non-2xx status or an empty body.
        val destination = Files.createTempFile("wiwymusic-update-", ".dmg")
        try {
            val request = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofMinutes(10))
                .header("Accept", "application/octet-stream")
                .GET()
                .build()
            val response = http.send(request, HttpResponse.BodyHandlers.ofInputStream())
            check(response.statusCode() in 200..299) {
                "No se pudo descargar la actualización (HTTP ${response.statusCode()})."
            }
            // A missing Content-Length header becomes -1, which keeps progress indeterminate.
            val totalBytes = response.headers().firstValueAsLong("Content-Length").orElse(-1L)
            response.body().use { body ->
                Files.newOutputStream(destination).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var copied = 0L
                    while (true) {
                        val read = body.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        copied += read
                        // For example, 32 MiB copied of a 64 MiB Content-Length gives 0.5; if the
                        // server sends more bytes than it advertised, the value is clamped to 1.
                        val progress = if (totalBytes > 0L) {
                            (copied.toDouble() / totalBytes.toDouble()).toFloat().coerceIn(0f, 1f)
                        } else null
                        mutableState.value = State.Downloading(progress)
                    }
                    // The check runs inside the stream blocks, so a zero-byte body throws into the
                    // catch and its file is deleted.
                    check(copied > 0L) { "El instalador descargado está vacío." }
                }
            }
            destination
        } catch (throwable: Throwable) {
            Files.deleteIfExists(destination)
            throw throwable
        }
    }

    /**
     * The disk image is only deleted here on failure; after a successful start, the installer
     * script removes it.
     */
    suspend fun update(downloadUrl: String, version: String) {
        var dmg: Path? = null
        try {
            dmg = download(downloadUrl)
            withContext(Dispatchers.IO) {
                installAndRelaunch(dmg, version)
            }
        } catch (throwable: Throwable) {
            // The deletion is wrapped so that an error while deleting cannot replace the original
            // exception.
            dmg?.let { archive -> runCatching { Files.deleteIfExists(archive) } }
            throw throwable
        }
    }

    fun reset() {
        mutableState.value = State.Idle
    }

    fun fail(message: String) {
        mutableState.value = State.Failed(message)
    }

    /**
     * Validates the running install, stages the new bundle and starts the swap script without
     * waiting for it. The script polls runningPid until that process is gone, so the app must exit
     * after this returns for the replacement to proceed.
     */
    fun installAndRelaunch(
        dmg: Path,
        expectedVersion: String,
        runningPid: Long = ProcessHandle.current().pid(),
    ) {
        check(DesktopPlatform.isMac()) { "La instalación automática solo está disponible en macOS." }
        val appBundle = checkNotNull(findAppBundle()) {
            "No pude encontrar WiwyMusic.app. Abre la app desde Aplicaciones."
        }
        val installDir = checkNotNull(appBundle.parent) {
            "No pude determinar la carpeta de instalación de WiwyMusic."
        }
        // Both the folder name and the Info.plist identifier must match before an existing bundle
        // may be replaced.
        check(
            appBundle.fileName.toString() == "WiwyMusic.app" &&
                plistValue(appBundle.resolve("Contents/Info.plist"), "CFBundleIdentifier") == APP_BUNDLE_ID
        ) {
            "La app abierta no es una instalación válida de WiwyMusic."
        }
        // The parent folder must be writable because staging, backup and the swap all rename
        // entries inside it.
        check(Files.isWritable(installDir)) {
            "macOS no permite escribir en $installDir. Mueve WiwyMusic a tu carpeta Aplicaciones y vuelve a intentarlo."
        }
        check(Files.isRegularFile(dmg) && Files.size(dmg) > 0L) {
            "El archivo de actualización no está completo."
        }

        val stagedApp = prepareAppBundle(appBundle, dmg, expectedVersion)
        val scriptPath = Files.createTempFile("wiwymusic-install-", ".sh")
        val logPath = scriptPath.resolveSibling("${scriptPath.fileName}.log")
        Files.writeString(scriptPath, installerScript(appBundle, stagedApp, dmg, runningPid))
        scriptPath.toFile().setExecutable(true)
        try {
            // The script's stdout and stderr go to a log file beside it.
            ProcessBuilder("/bin/bash", scriptPath.toString())
                .redirectOutput(logPath.toFile())
                .redirectErrorStream(true)
                .start()
            mutableState.value = State.Installing
        } catch (throwable: Throwable) {
            // If the script cannot be started, the staged copy, the script and the log are
            // removed.
            stagedApp.toFile().deleteRecursively()
            Files.deleteIfExists(scriptPath)
            Files.deleteIfExists(logPath)
            throw throwable
        }
    }

    /**
     * Returns a verified copy of the new app placed next to the installed one; the mount is always
     * detached and its folder removed.
     */
    private fun prepareAppBundle(appBundle: Path, dmg: Path, expectedVersion: String): Path {
        val installDir = appBundle.parent!!
        val mountDir = Files.createTempDirectory("wiwymusic-update-mount-")
        // The dot prefix hides the staged copy in Finder, and keeping it in the install folder
        // makes the script's mv a rename within one folder.
        val stagedApp = installDir.resolve(".${appBundle.fileName}.staged-${ProcessHandle.current().pid()}")
        try {
            // The image is mounted read-only at a private temp folder, and -nobrowse keeps it out
            // of Finder.
            runCommand("/usr/bin/hdiutil", "attach", dmg.toString(), "-readonly", "-nobrowse", "-mountpoint", mountDir.toString(), "-quiet")
            val sourceApp = mountDir.resolve(appBundle.fileName.toString())
            check(Files.isDirectory(sourceApp)) {
                "No se encontró ${appBundle.fileName} en el instalador."
            }
            val infoPlist = sourceApp.resolve("Contents/Info.plist")
            check(plistValue(infoPlist, "CFBundleIdentifier") == APP_BUNDLE_ID) {
                "El instalador no pertenece a WiwyMusic."
            }
            val downloadedVersion = plistValue(infoPlist, "CFBundleShortVersionString")
            // The expected version is normalized to three numeric parts before comparing with
            // CFBundleShortVersionString.
            val expected = packageVersionFor(expectedVersion)
            check(downloadedVersion == expected) {
                "La versión del instalador ($downloadedVersion) no coincide con la actualización esperada ($expectedVersion)."
            }
            // Any leftover staged copy with the same name is removed so ditto copies into an empty
            // path.
            stagedApp.toFile().deleteRecursively()
            runCommand("/usr/bin/ditto", sourceApp.toString(), stagedApp.toString())
            // The signature is checked on the copy that will actually be installed, not on the
            // mounted source.
            runCommand("/usr/bin/codesign", "--verify", "--deep", "--strict", stagedApp.toString())
            return stagedApp
        } catch (throwable: Throwable) {
            stagedApp.toFile().deleteRecursively()
            throw throwable
        } finally {
            // Detach and cleanup errors are ignored so they cannot hide the result or the
            // exception above.
            runCatching { runCommand("/usr/bin/hdiutil", "detach", mountDir.toString(), "-quiet") }
            runCatching { mountDir.toFile().deleteRecursively() }
        }
    }

    /**
     * A missing key makes PlistBuddy exit non-zero, so runCommand throws rather than returning an
     * empty value.
     */
    private fun plistValue(infoPlist: Path, key: String): String =
        runCommand("/usr/libexec/PlistBuddy", "-c", "Print :$key", infoPlist.toString()).trim()

    private fun runCommand(vararg command: String): String {
        val process = ProcessBuilder(*command)
            .redirectErrorStream(true)
            .start()
        // All output is read before waitFor, so a process that writes a lot cannot block on a full
        // pipe.
        val output = process.inputStream.bufferedReader().use { it.readText() }
        val exitCode = process.waitFor()
        if (exitCode != 0) throw IllegalStateException(output.trim().ifBlank { "Falló ${command.first()}" })
        return output
    }

    /**
     * Walks upward to the nearest existing folder ending in .app. For example,
     * /Applications/WiwyMusic.app/Contents/MacOS/WiwyMusic is a file, so the search starts at
     * MacOS and returns /Applications/WiwyMusic.app.
     */
    internal fun findAppBundle(start: Path? = currentExecutablePath()): Path? {
        var current = start?.toAbsolutePath()?.normalize()
        if (current != null && !Files.isDirectory(current)) current = current.parent
        while (current != null) {
            if (current.fileName?.toString()?.endsWith(".app", ignoreCase = true) == true &&
                Files.isDirectory(current)
            ) {
                return current
            }
            current = current.parent
        }
        return null
    }

    /**
     * The candidates are tried in order: the process command, then java.home, then the Compose
     * resources folder. The first one that sits inside a bundle wins.
     */
    private fun currentExecutablePath(): Path? =
        sequenceOf(
            ProcessHandle.current().info().command().orElse(null),
            System.getProperty("java.home"),
            System.getProperty("compose.application.resources.dir"),
        ).filterNotNull()
            .mapNotNull { candidate -> runCatching { Path.of(candidate) }.getOrNull() }
            .firstOrNull { candidate -> findAppBundle(candidate) != null }

    /**
     * Builds the swap script. Kotlin values are single-quoted into shell variables, and DOLLAR
     * emits literal $ signs. The EXIT trap restores the backup if the app path is missing, and it
     * always removes the staged copy.
     */
    internal fun installerScript(
        appBundle: Path,
        stagedApp: Path,
        dmg: Path,
        pid: Long,
    ): String {
        val app = appBundle.toAbsolutePath().normalize()
        val archive = dmg.toAbsolutePath().normalize()
        val staged = stagedApp.toAbsolutePath().normalize()
        // The backup name uses this process's pid, so it can differ from the staged name only when
        // installerScript runs in another process.
        val backup = app.resolveSibling(".${appBundle.fileName}.backup-${ProcessHandle.current().pid()}")
        return """
            #!/bin/bash
            set -euo pipefail
            APP=${shellQuote(app.toString())}
            DMG=${shellQuote(archive.toString())}
            PID=$pid
            STAGED=${shellQuote(staged.toString())}
            BACKUP=${shellQuote(backup.toString())}
            cleanup() {
              if [[ -e "${DOLLAR}BACKUP" && ! -e "${DOLLAR}APP" ]]; then
                /bin/mv "${DOLLAR}BACKUP" "${DOLLAR}APP" || true
                /usr/bin/open "${DOLLAR}APP" || true
              fi
              /bin/rm -rf "${DOLLAR}STAGED"
            }
            trap cleanup EXIT
            while /bin/kill -0 "${DOLLAR}PID" 2>/dev/null; do /bin/sleep 0.25; done
            if [[ -e "${DOLLAR}BACKUP" ]]; then /bin/rm -rf "${DOLLAR}BACKUP"; fi
            /bin/mv "${DOLLAR}APP" "${DOLLAR}BACKUP"
            if ! /bin/mv "${DOLLAR}STAGED" "${DOLLAR}APP"; then
              /bin/mv "${DOLLAR}BACKUP" "${DOLLAR}APP"
              /usr/bin/open "${DOLLAR}APP" || true
              echo "No se pudo reemplazar WiwyMusic"
              exit 1
            fi
            if ! /usr/bin/open "${DOLLAR}APP"; then
              /bin/rm -rf "${DOLLAR}APP"
              /bin/mv "${DOLLAR}BACKUP" "${DOLLAR}APP"
              /usr/bin/open "${DOLLAR}APP" || true
              echo "No se pudo volver a abrir WiwyMusic; se restauró la versión anterior"
              exit 1
            fi
            # Keep a rollback copy until the replacement has had time to launch.
            /bin/sleep 8
            /bin/rm -rf "${DOLLAR}BACKUP" "${DOLLAR}DMG"
            /bin/rm -f "$0"

        """.trimIndent()
    }

    internal fun packageVersionFor(version: String): String =
        version.substringBefore('-').split('.').let { parts ->
            (parts + List((3 - parts.size).coerceAtLeast(0)) { "0" })
                .take(3)
                .joinToString(".")
        }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\''. For example, it's
     * becomes 'it'\''s'.
     */
    internal fun shellQuote(value: String): String = "'${value.replace("'", "'\\''")}'"

    private const val APP_BUNDLE_ID = "com.wiwymusic.macos"
    /**
     * Used inside the raw script template, where a bare $ followed by a name would be read as
     * Kotlin interpolation.
     */
    private const val DOLLAR = '$'
}
