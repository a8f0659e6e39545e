package com.music.bitchord.desktop

import com.music.valdetec.desktop.DesktopPlatform
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.Serializable

/** Asks the downloads host for this system's latest release and compares it with the running version. */
object DesktopUpdateChecker {
    @Serializable
    data class UpdateInfo(val version: String, val url: String, val sha256: String? = null, val size: Long? = null)

    private val http = HttpClient(CIO) { install(HttpTimeout) { requestTimeoutMillis = 20_000; connectTimeoutMillis = 10_000 } }

    /** The installer's cfg sets `bitchord.version`; a build run as is carries the build's version. */
    val currentVersion: String = System.getProperty("bitchord.version")
        ?: DesktopUpdateChecker::class.java.getResource("/wiwymusic.version")?.readText()?.trim().orEmpty().ifEmpty { "0.0.0" }

    /** Why the last check failed; cleared by the next check that gets an answer. */
    @Volatile var lastFailure: String? = null
        private set

    suspend fun check(): UpdateInfo? {
        val os = when {
            DesktopPlatform.isWindows() -> "windows"
            DesktopPlatform.isMac() -> "macos"
            else -> "linux"
        }
        val base = System.getProperty("wiwymusic.downloads.url", "https://downloads.example")
        val latest = try {
            val response = http.get("$base/api/ota/$os/latest")
            check(response.status.isSuccess()) { "No se pudo buscar la actualización (HTTP ${response.status.value})" }
            WiwyAccount.json.decodeFromString<UpdateInfo>(response.bodyAsText())
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            lastFailure = "No se pudo buscar la actualización: ${t.message ?: t::class.simpleName}"
            return null
        }
        lastFailure = null
        return latest.takeIf { isNewer(it.version, currentVersion) }
    }

    /** Compares the numeric parts in order, a missing part counting as 0: 1.10.0 is newer than 1.9.0. */
    internal fun isNewer(version: String, than: String): Boolean {
        fun parts(v: String) = v.substringBefore('-').split('.').map { it.toIntOrNull() ?: 0 }
        val a = parts(version)
        val b = parts(than)
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }
}
