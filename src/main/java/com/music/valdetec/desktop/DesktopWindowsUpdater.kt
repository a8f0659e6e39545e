/*
 * Downloads a Windows installer from an allowed HTTPS endpoint, verifies it, and hands it to a
 * detached PowerShell script that runs it once this process has exited. Progress and outcome are
 * published on a StateFlow of the state type shared with the Mac updater: Idle, Downloading with a
 * fraction, Installing or Failed. update validates its inputs and the running executable, then
 * streams the body into a temp file while hashing it and bounding its length. It checks the
 * digest, the length and the MZ header, then starts the script built by installerScript. The temp
 * file is deleted on any failure before handoff; after that, the script removes it.
 */
package com.music.valdetec.desktop

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.time.Duration
import kotlin.io.path.inputStream
import kotlin.io.path.outputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

object DesktopWindowsUpdater {
    /**
     * Starts as Idle; outside update, reset and fail are the only writers.
     */
    private val mutableState = MutableStateFlow<DesktopMacUpdater.State>(DesktopMacUpdater.State.Idle)
    val state: StateFlow<DesktopMacUpdater.State> = mutableState.asStateFlow()

    fun reset() { mutableState.value = DesktopMacUpdater.State.Idle }

    fun fail(message: String) { mutableState.value = DesktopMacUpdater.State.Failed(message) }

    /**
     * Accepts only https on the default port (-1 when absent, or an explicit 443), with no user
     * info, on one of two fixed hosts and exactly one path; anything else throws
     * IllegalArgumentException. Because update calls it inside the try, a rejected URL still
     * deletes the temp file.
     */
    internal fun trustedUrl(raw: String): URI {
        val uri = URI(raw)
        val allowed = uri.scheme == "https" &&
            uri.host in setOf("downloads.example", "console.example") &&
            uri.port in listOf(-1, 443) &&
            uri.rawUserInfo == null &&
            uri.path == "/api/ota/windows/download"
        require(allowed) { "El instalador no pertenece al canal de Windows de WiwyMusic" }
        return uri
    }

    /**
     * The checks before the try throw without touching state or creating the temp file.
     */
    suspend fun update(url: String, version: String, sha256: String?, size: Long?): Unit = withContext(Dispatchers.IO) {
        check(DesktopPlatform.isWindows())
        // version must be three numeric groups such as 1.12.3; "1.2" or "1.2.3-beta" are rejected.
        require(version.matches(Regex("[0-9]+\\.[0-9]+\\.[0-9]+")))
        // A missing or malformed digest or a non-positive size rejects the update, so no download
        // proceeds without both checks.
        require(sha256?.matches(Regex("[0-9a-fA-F]{64}")) == true && size != null && size > 0) {
            "El canal no incluye la verificación del instalador de Windows"
        }
        // orElseThrow fails if the OS does not report the command; the script later relaunches
        // this same path.
        val executable = Path.of(ProcessHandle.current().info().command().orElseThrow())
        check(executable.fileName.toString().equals("WiwyMusic.exe", ignoreCase = true)) {
            "Abre la versión instalada de WiwyMusic para actualizar automáticamente"
        }
        val destination = Files.createTempFile("WiwyMusic-$version-", ".exe")
        // Once the PowerShell script owns the installer, it is responsible for removing it.
        var handedOff = false
        try {
            mutableState.value = DesktopMacUpdater.State.Downloading(null)
            // Redirects are disabled so the request cannot leave the host that trustedUrl
            // accepted.
            val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15))
                .followRedirects(HttpClient.Redirect.NEVER).build()
            val response = http.send(
                HttpRequest.newBuilder(trustedUrl(url)).timeout(Duration.ofMinutes(10)).GET().build(),
                HttpResponse.BodyHandlers.ofInputStream(),
            )
            // The status is checked inside use, so the body stream is closed even on a non-200
            // response.
            response.body().use { input ->
                check(response.statusCode() == 200) { "No se pudo descargar el instalador (${response.statusCode()})" }
                val digest = MessageDigest.getInstance("SHA-256")
                var received = 0L
                destination.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // A cancelled coroutine throws here between chunks, and the finally
                        // removes the partial file.
                        currentCoroutineContext().ensureActive()
                        val count = input.read(buffer)
                        if (count < 0) break
                        received += count
                        // Checked before writing, so an oversized body stops at the first chunk
                        // that crosses size, for example size 100 with a 64 KiB chunk.
                        check(received <= size) { "El tamaño del instalador no coincide con el canal" }
                        digest.update(buffer, 0, count)
                        output.write(buffer, 0, count)
                        // For example, 32768 of 131072 bytes gives a progress of 0.25.
                        mutableState.value =
                            DesktopMacUpdater.State.Downloading((received.toDouble() / size).toFloat())
                    }
                }
                // Length equality catches short bodies; the digest is rendered as two lowercase
                // hex digits per byte and compared case-insensitively, matching the mixed case
                // that the earlier require allows.
                check(
                    size != null && received == size &&
                        digest.digest().joinToString("") { "%02x".format(it) }.equals(sha256, true),
                ) { "El instalador descargado no pasó la verificación. Vuelve a intentar." }
            }
            // Windows executables start with the "MZ" header.
            destination.inputStream().use { stream ->
                check(stream.read() == 'M'.code && stream.read() == 'Z'.code) {
                    "El archivo no es un instalador de Windows"
                }
            }
            // The pid lets the script wait for this process to exit before the installer replaces
            // its files.
            val script = installerScript(destination, executable, version, ProcessHandle.current().pid())
            // The process is not awaited; its output and errors go to a .log file beside the
            // installer in the temp directory.
            ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-Command", script)
                .redirectErrorStream(true)
                .redirectOutput(destination.resolveSibling("${destination.fileName}.log").toFile())
                .start()
            // Set only after start succeeds, so if launching PowerShell throws, the finally still
            // deletes the installer.
            handedOff = true
            mutableState.value = DesktopMacUpdater.State.Installing
        } finally { if (!handedOff) Files.deleteIfExists(destination) }
    }

    /**
     * Builds a single-quoted PowerShell literal with embedded quotes doubled, so O'Neil becomes
     * 'O''Neil' and any $ inside stays literal.
     */
    internal fun psQuote(value: String) = "'" + value.replace("'", "''") + "'"

    /**
     * version and parent are interpolated into the script unquoted, so the require limits them to
     * a dotted numeric version and a positive pid. The cfg file it checks is resolved under app
     * inside the application's folder.
     */
    internal fun installerScript(installer: Path, app: Path, version: String, parent: Long): String {
        require(version.matches(Regex("[0-9]+\\.[0-9]+\\.[0-9]+")) && parent > 0)
        // The script waits up to 120 s for this process to exit and accepts installer exit codes 0
        // and 3010. It then checks the installed cfg for this version before relaunching. On any
        // error it restarts the old app if this process has exited, and removes the installer.
        return """
            ${'$'}ErrorActionPreference = 'Stop'
            ${'$'}installer = ${psQuote(installer.toString())}
            ${'$'}application = ${psQuote(app.toString())}
            try {
                if (Get-Process -Id $parent -ErrorAction SilentlyContinue) { Wait-Process -Id $parent -Timeout 120 -ErrorAction Stop }
                ${'$'}result = Start-Process -FilePath ${'$'}installer -ArgumentList @('/quiet','/norestart') -Wait -PassThru
                if (${'$'}result.ExitCode -notin @(0,3010)) { throw "Falló el instalador: ${'$'}(${'$'}result.ExitCode)" }
                ${'$'}config = Join-Path (Split-Path ${'$'}application) 'app\WiwyMusic.cfg'
                if (!(Test-Path ${'$'}config) -or ((Get-Content -LiteralPath ${'$'}config) -notcontains 'java-options=-Dbitchord.version=$version')) { throw 'La versión instalada no coincide con la actualización' }
                Start-Process -FilePath ${'$'}application
                Remove-Item -LiteralPath ${'$'}installer -Force
            } catch {
                Write-Output ${'$'}_.Exception.Message
                if (!(Get-Process -Id $parent -ErrorAction SilentlyContinue) -and (Test-Path ${'$'}application)) { Start-Process -FilePath ${'$'}application }
                Remove-Item -LiteralPath ${'$'}installer -Force -ErrorAction SilentlyContinue
                exit 1
            }
        """.trimIndent()
    }
}
