// Stand-in for WiwyMusic's downloads host (the OTA update feed, `wiwymusic.downloads.url`), written for this project.
package stubs.servers

import io.ktor.http.ContentType
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.host
import io.ktor.server.request.port
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import java.security.MessageDigest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A small made-up Windows installer: the MZ header and some padding. */
private val installer = "MZ".toByteArray() + ByteArray(4094) { (it % 251).toByte() }

/**
 * Each system's latest release: the version `wiwymusic.standin.updateVersion` (1.1.0 by default, read per request),
 * the download on this host, and the installer's SHA-256 and size.
 */
fun startUpdateFeedStandIn(port: Int = 0): EmbeddedServer<*, *> = embeddedServer(CIO, port = port, host = "127.0.0.1") {
    routing {
        get("/api/ota/{os}/latest") {
            networkLatency()
            val os = call.parameters["os"]
            val release = buildJsonObject {
                put("version", System.getProperty("wiwymusic.standin.updateVersion", "1.1.0"))
                put("url", "http://${call.request.host()}:${call.request.port()}/api/ota/$os/download")
                put("sha256", MessageDigest.getInstance("SHA-256").digest(installer).joinToString("") { "%02x".format(it) })
                put("size", installer.size)
            }
            call.respondText(release.toString(), ContentType.Application.Json)
        }
        get("/api/ota/{os}/download") { call.respondBytes(installer, ContentType.Application.OctetStream) }
    }
}.start(wait = false)
