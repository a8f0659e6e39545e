// Stand-in for the keyless translation endpoint (`/translate_a/single`, answered in its JSON array shape), written for
// this project: Debian's apertium translates (with apertium-eng-spa: English and Spanish; other pairs answer an error),
// ICU4J's Any-Latin romanizes, and the optimaize language detector tells the source language.
package stubs.servers

import com.ibm.icu.text.Transliterator
import com.optimaize.langdetect.LanguageDetectorBuilder
import com.optimaize.langdetect.ngram.NgramExtractors
import com.optimaize.langdetect.profiles.LanguageProfileReader
import com.optimaize.langdetect.text.CommonTextObjectFactories
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray

/** The texts the stand-in was asked about, newest last. */
val translateStandInRequests = ConcurrentLinkedQueue<String>()

private val detector by lazy {
    LanguageDetectorBuilder.create(NgramExtractors.standard()).withProfiles(LanguageProfileReader().readAllBuiltIn()).build()
}

/** The detected language's code, "und" when none is likely. */
private fun detect(text: String): String =
    detector.detect(CommonTextObjectFactories.forDetectingShortCleanText().forText(text)).orNull()?.language ?: "und"

/** Apertium's language codes. */
private val apertiumCodes = mapOf("en" to "eng", "es" to "spa")

/** [text] from [source] into [target] line by line, or null when apertium has no such pair. */
private fun apertium(source: String, target: String, text: String): String? {
    val mode = "${apertiumCodes[source] ?: source}-${apertiumCodes[target] ?: target}"
    val process = ProcessBuilder("apertium", "-u", mode).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    process.outputStream.bufferedWriter().use { it.write(text) }
    val output = process.inputStream.bufferedReader().readText()
    process.waitFor(30, TimeUnit.SECONDS)
    return output.takeIf { process.exitValue() == 0 }?.lines()?.take(text.lines().size)?.joinToString("\n") { it.trim() }
}

/** Starts the stand-in on 127.0.0.1 ([port] 0 = any free port). */
fun startTranslateStandIn(port: Int = 0): EmbeddedServer<*, *> = embeddedServer(CIO, port = port, host = "127.0.0.1") {
    routing {
        // sl (or auto), tl, q; dt=t asks for the translation, dt=rm for the romanization. Answer: [segments, null, sl].
        get("/translate_a/single") {
            val p = call.request.queryParameters
            val text = p["q"].orEmpty()
            translateStandInRequests += text
            networkLatency()
            val source = p["sl"]?.takeIf { it != "auto" } ?: detect(text)
            val target = p["tl"].orEmpty()
            val asked = p.getAll("dt").orEmpty()
            val translation = if ("t" !in asked || source == target) text else apertium(source, target, text)
                ?: return@get call.respondText("No translation from $source to $target", status = HttpStatusCode.BadRequest)
            val segments = buildJsonArray {
                if ("t" in asked) add(buildJsonArray { add(translation); add(text) })
                if ("rm" in asked) add(buildJsonArray { add(JsonNull); add(JsonNull); add(JsonNull); add(Transliterator.getInstance("Any-Latin").transliterate(text)) })
            }
            call.respondText(buildJsonArray { add(segments); add(JsonNull); add(source) }.toString(), ContentType.Application.Json)
        }
    }
}.start(wait = false)
