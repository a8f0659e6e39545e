package com.music.bitchord.desktop

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.account
import com.music.bitchord.data.innertube.Innertube
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** The YouTube Music sign-in of this desktop: the cookie the InnerTube client sends. */
object DesktopYouTubeAuth {
    fun isSignedIn(): Boolean = Innertube.cookie != null

    /** Takes [cookie] as the signed-in YouTube session; null signs out. */
    fun adopt(cookie: String?) { Innertube.cookie = cookie }

    /**
     * Opens the YouTube Music site in a Chromium-family browser with a profile of its own and watches its cookies over
     * the DevTools protocol. The completion completes once the site's cookies hold SAPISID: they become a new account,
     * made active. Closing the browser, or cancelling the completion, ends it with no change. Either way the browser
     * closes and its profile is deleted. Throws when no browser starts.
     */
    fun startBrowserSignIn(): CompletableDeferred<Unit> {
        val exe = browserExecutable() ?: error("No se encontró Chromium, Chrome ni Edge para iniciar sesión")
        val profile = Files.createTempDirectory("wiwymusic-signin").toFile()
        val args = mutableListOf(
            exe, "--user-data-dir=$profile", "--remote-debugging-port=0", "--no-first-run", "--no-default-browser-check",
        )
        // Chromium refuses to run as root with its sandbox.
        if (System.getProperty("user.name") == "root") args += "--no-sandbox"
        if (System.getProperty("wiwymusic.browser.headless") == "true") args += "--headless=new"
        args += Innertube.baseUrl
        val process = try {
            ProcessBuilder(args).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        } catch (e: Exception) {
            profile.deleteRecursively()
            throw IllegalStateException("No se pudo abrir el navegador: ${e.message}", e)
        }
        val devTools = try {
            DevTools.connect(process, File(profile, "DevToolsActivePort"))
        } catch (e: Exception) {
            closeBrowser(process, null, profile)
            throw IllegalStateException("No se pudo abrir el navegador: ${e.message}", e)
        }
        val completion = CompletableDeferred<Unit>()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                while (completion.isActive) {
                    if (!process.isAlive) {
                        completion.cancel()
                        break
                    }
                    val cookie = runCatching { siteCookie(devTools) }.getOrNull()
                    if (cookie != null) {
                        runCatching { adoptNewAccount(cookie) }.fold({ completion.complete(Unit) }, { completion.completeExceptionally(it) })
                        break
                    }
                    delay(500)
                }
            } finally {
                closeBrowser(process, devTools, profile)
            }
        }
        return completion
    }

    /** The site's cookies as one Cookie header, once they hold SAPISID; else null. */
    private fun siteCookie(devTools: DevTools): String? {
        val host = URI(Innertube.baseUrl).host
        val cookies = devTools.call("Storage.getCookies")["cookies"]!!.jsonArray.map { it.jsonObject }
            .filter { c -> c.string("domain").removePrefix(".").let { host == it || host.endsWith(".$it") } }
        if (cookies.none { it.string("name") == "SAPISID" }) return null
        return cookies.joinToString("; ") { "${it.string("name")}=${it.string("value")}" }
    }

    private fun JsonObject.string(key: String) = this[key]!!.jsonPrimitive.content

    /** Signs in with [cookie], names the account from the site and stores it as the active one; else goes back as it was. */
    private fun adoptNewAccount(cookie: String) {
        adopt(cookie)
        try {
            val account = runBlocking { YtMusicRepository.account() }
            DesktopAccounts.add(DesktopGoogleAccount(DesktopAccounts.idOf(account.name, account.email), account.name, account.email, account.photoUrl), cookie)
        } catch (e: Exception) {
            DesktopAccounts.activate()
            throw e
        }
    }

    private fun closeBrowser(process: Process, devTools: DevTools?, profile: File) {
        if (devTools != null) runCatching { devTools.call("Browser.close") }
        devTools?.close()
        if (!process.waitFor(5, TimeUnit.SECONDS)) {
            process.descendants().forEach { it.destroy() }
            process.destroy()
            process.waitFor(5, TimeUnit.SECONDS)
        }
        profile.deleteRecursively()
    }

    /** A Chromium-family browser from its usual places: the PATH, then where each system installs them. */
    private fun browserExecutable(): String? {
        val names = listOf("chromium", "chromium-browser", "google-chrome", "google-chrome-stable", "microsoft-edge", "brave-browser", "chrome", "msedge")
        val onPath = System.getenv("PATH").orEmpty().split(File.pathSeparator).flatMap { dir ->
            names.flatMap { listOf(File(dir, it), File(dir, "$it.exe")) }
        }
        val windows = listOf(System.getenv("ProgramFiles"), System.getenv("ProgramFiles(x86)"), System.getenv("LOCALAPPDATA")).filterNotNull().flatMap {
            listOf("$it\\Google\\Chrome\\Application\\chrome.exe", "$it\\Microsoft\\Edge\\Application\\msedge.exe", "$it\\Chromium\\Application\\chrome.exe")
        }.map(::File)
        val mac = listOf("Google Chrome", "Chromium", "Microsoft Edge", "Brave Browser").map { File("/Applications/$it.app/Contents/MacOS/$it") }
        return (onPath + windows + mac).firstOrNull { it.isFile && it.canExecute() }?.path
    }
}

/** A DevTools protocol connection to a browser: one call at a time, answered by id. */
private class DevTools(private val socket: WebSocket, private val answers: ConcurrentHashMap<Int, CompletableFuture<JsonObject>>) {
    private val ids = AtomicInteger()

    fun call(method: String): JsonObject {
        val id = ids.incrementAndGet()
        val answer = CompletableFuture<JsonObject>().also { answers[id] = it }
        socket.sendText(buildJsonObject { put("id", id); put("method", method) }.toString(), true)
        val reply = try { answer.get(10, TimeUnit.SECONDS) } finally { answers.remove(id) }
        reply["error"]?.let { error("$method: $it") }
        return reply["result"]?.jsonObject ?: JsonObject(emptyMap())
    }

    fun close() {
        socket.abort()
    }

    companion object {
        /** Waits for the browser to write its DevTools port into [portFile], then opens the browser's socket. */
        fun connect(process: Process, portFile: File): DevTools {
            val end = System.nanoTime() + 20_000_000_000
            var lines = emptyList<String>()
            while (lines.size < 2) {
                check(process.isAlive) { "el navegador se cerró" }
                check(System.nanoTime() < end) { "el navegador no respondió" }
                Thread.sleep(100)
                lines = runCatching { portFile.readLines() }.getOrDefault(emptyList())
            }
            val answers = ConcurrentHashMap<Int, CompletableFuture<JsonObject>>()
            val listener = object : WebSocket.Listener {
                private val text = StringBuilder()

                override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
                    text.append(data)
                    if (last) {
                        val message = Json.parseToJsonElement(text.toString()).jsonObject
                        text.clear()
                        message["id"]?.jsonPrimitive?.int?.let { answers[it]?.complete(message) }
                    }
                    webSocket.request(1)
                    return null
                }
            }
            val socket = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI("ws://127.0.0.1:${lines[0].trim()}${lines[1].trim()}"), listener).get(10, TimeUnit.SECONDS)
            return DevTools(socket, answers)
        }
    }
}
