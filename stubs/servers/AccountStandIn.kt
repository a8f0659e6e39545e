// Stand-in for the WiwyMusic account backend (Supabase-style auth and REST) and its premium-status host, written for this project.
package stubs.servers

import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.httpMethod
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** Starts the stand-in on 127.0.0.1 without blocking; port 0 picks a free port (see [baseUrl]). */
fun startAccountStandIn(port: Int = 0): EmbeddedServer<*, *> =
    embeddedServer(CIO, port = port, host = "127.0.0.1") { AccountBackend().install(this) }.start(wait = false)

/** A network's delay before each answer, in milliseconds: the setting `wiwymusic.standin.latencyMillis` (none by default). */
internal suspend fun networkLatency() = System.getProperty("wiwymusic.standin.latencyMillis")?.toLongOrNull()?.let { delay(it) }

fun EmbeddedServer<*, *>.baseUrl(): String = "http://127.0.0.1:${runBlocking { engine.resolvedConnectors() }.first().port}"

private class AccountFail(val status: Int, val body: JsonObject) : Exception()

private fun fail(status: Int, vararg fields: Pair<String, String>): Nothing =
    throw AccountFail(status, JsonObject(fields.associate { it.first to JsonPrimitive(it.second) }))

private fun text(e: JsonElement?) = (e as? JsonPrimitive)?.contentOrNull

private fun JsonObject.str(key: String) = text(this[key]) ?: fail(400, "msg" to "$key is required")

/** One in-memory PostgREST table. [owner] is the column that row-level security ties to the caller. */
private class Table(val owner: String, val key: List<String>, val defaults: () -> Map<String, JsonElement> = { emptyMap() }) {
    val rows = mutableListOf<JsonObject>()

    fun matches(r: JsonObject, filters: List<Pair<String, String>>) = filters.all { (c, v) -> text(r[c]) == v }

    fun find(filters: List<Pair<String, String>>) = rows.filter { matches(it, filters) }

    /** Inserts the row, or merges it into the row that has the same [on] columns (resolution=merge-duplicates). */
    fun upsert(row: JsonObject, on: List<String>): JsonObject {
        val i = rows.indexOfFirst { r -> on.all { text(r[it]) == text(row[it]) } }
        return if (i < 0) JsonObject(defaults() + row).also { rows += it } else JsonObject(rows[i] + row).also { rows[i] = it }
    }

    fun patch(filters: List<Pair<String, String>>, fields: JsonObject) =
        rows.indices.filter { matches(rows[it], filters) }.map { i -> JsonObject(rows[i] + fields).also { rows[i] = it } }

    fun delete(filters: List<Pair<String, String>>) = find(filters).also { gone -> rows.removeAll { it in gone } }
}

private class AccountUser(val id: String, val email: String, val password: String)

private class AccountBackend {
    private val lock = Any()
    private val users = mutableMapOf<String, AccountUser>()
    private val access = mutableMapOf<String, Pair<String, Long>>()
    private val refresh = mutableMapOf<String, AccountUser>()
    private val recoveries = mutableListOf<Pair<String, Instant>>()
    private val random = SecureRandom()
    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'").withZone(ZoneOffset.UTC)
    private val tables = mapOf(
        "preferred_artists" to Table("user_id", listOf("user_id", "artist_id")) {
            mapOf("added_at" to JsonPrimitive(stamp.format(Instant.now())), "weight" to JsonPrimitive(0))
        },
        "profiles" to Table("id", listOf("id")),
        "favorites" to Table("user_id", listOf("user_id", "song_id")),
        "app_presence" to Table("user_id", listOf("user_id")),
    )

    fun install(app: Application) = app.routing {
        post("/auth/v1/signup") {
            call.answer {
                val b = call.body().jsonObject
                val email = b.str("email").trim().lowercase()
                val password = b.str("password")
                synchronized(lock) {
                    if ('@' !in email) fail(400, "msg" to "Unable to validate email address: invalid format")
                    if (email in users) fail(422, "msg" to "AccountUser already registered")
                    if (password.length < 6) fail(422, "msg" to "Password should be at least 6 characters")
                    val u = AccountUser(UUID.randomUUID().toString(), email, password)
                    users[email] = u
                    // What the usual sign-up trigger does: every user has a profile row.
                    tables.getValue("profiles").rows += buildJsonObject { put("id", u.id); put("onboarded", false) }
                    // Sign-up returns a logged-in session at once in this stub. Supabase does so
                    // only when email confirmation is off; otherwise it returns the user without
                    // tokens.
                    session(u)
                }
            }
        }
        post("/auth/v1/token") {
            call.answer {
                val b = call.body().jsonObject
                synchronized(lock) {
                    val u = when (call.request.queryParameters["grant_type"]) {
                        "password" -> users[b.str("email").trim().lowercase()]?.takeIf { it.password == b.str("password") }
                            ?: fail(400, "error" to "invalid_grant", "error_description" to "Invalid login credentials")
                        "refresh_token" -> refresh.remove(b.str("refresh_token"))
                            ?: fail(400, "error" to "invalid_grant", "error_description" to "Invalid Refresh Token: Refresh Token Not Found")
                        else -> fail(400, "error" to "unsupported_grant_type", "error_description" to "Unsupported grant type")
                    }
                    session(u)
                }
            }
        }
        post("/auth/v1/recover") {
            call.answer {
                val email = call.body().jsonObject.str("email").trim().lowercase()
                // Recovery only records the address and the time here and sends no email, unlike
                // Supabase, which mails a reset link.
                synchronized(lock) { recoveries += email to Instant.now() }
                JsonObject(emptyMap())
            }
        }
        // Always unpaid: no premium, no trial, no code accepted.
        get("/api/mobile/premium-status") {
            call.answer { caller(call); buildJsonObject { put("is_premium", false); put("expires_at", JsonNull) } }
        }
        post("/rest/v1/rpc/{fn}") {
            call.answer {
                caller(call)
                when (call.parameters["fn"]) {
                    "signup_premium_welcome" -> buildJsonObject { put("expires_at", JsonNull) }
                    "acknowledge_signup_premium_welcome" -> JsonObject(emptyMap())
                    "redeem_premium_code" -> fail(400, "message" to "Código Premium inválido")
                    else -> fail(404, "message" to "Could not find the function ${call.parameters["fn"]}")
                }
            }
        }
        route("/rest/v1/{table}") { handle { call.answer { rest(call) } } }
    }

    private fun session(u: AccountUser): JsonObject {
        val seconds = System.getProperty("wiwymusic.standin.tokenSeconds")?.toLongOrNull() ?: 3600
        // Tokens are random opaque strings that only this process knows, not the signed JWTs that
        // Supabase issues, so no claims can be read from them.
        val a = token()
        val r = token()
        access[a] = u.id to System.currentTimeMillis() + seconds * 1000
        refresh[r] = u
        return buildJsonObject {
            put("access_token", a); put("refresh_token", r); put("expires_in", seconds); put("token_type", "bearer")
            putJsonObject("user") { put("id", u.id); put("email", u.email) }
        }
    }

    private fun token() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    /** The caller's user id, from a valid unexpired bearer token. */
    private fun caller(call: ApplicationCall): String = synchronized(lock) {
        val (uid, until) = access[call.request.headers["Authorization"]?.removePrefix("Bearer ")?.trim()] ?: fail(401, "message" to "Invalid token")
        if (System.currentTimeMillis() >= until) fail(401, "message" to "JWT expired")
        uid
    }

    private suspend fun rest(call: ApplicationCall): JsonElement? {
        val uid = caller(call)
        val table = tables[call.parameters["table"]] ?: fail(404, "message" to "relation \"public.${call.parameters["table"]}\" does not exist")
        val q = call.request.queryParameters
        // Only `eq.` filters are accepted. Any other PostgREST operator, such as gt or in, gets
        // 400 here, though PostgREST supports it.
        val filters = q.names().filter { it !in setOf("select", "order", "on_conflict") }.map { n ->
            n to (q[n]!!.takeIf { it.startsWith("eq.") }?.drop(3) ?: fail(400, "message" to "Unsupported filter $n=${q[n]}"))
        } + (table.owner to uid)
        val method = call.request.httpMethod
        val body = if (method == HttpMethod.Post || method == HttpMethod.Patch) call.body() else null
        fun own(row: JsonObject) {
            if ((method == HttpMethod.Post || table.owner in row) && text(row[table.owner]) != uid)
                fail(403, "code" to "42501", "message" to "new row violates row-level security policy for table \"${call.parameters["table"]}\"")
        }
        val rows = synchronized(lock) {
            when (method) {
                HttpMethod.Get -> table.find(filters).sortedWith(order(q["order"]))
                // Every POST merges into the row with the same key columns, as if `Prefer:
                // resolution=merge-duplicates` had been sent. Without that header, PostgREST
                // answers a duplicate key with 409.
                HttpMethod.Post -> (body as? JsonArray ?: JsonArray(listOf(body!!))).map { it.jsonObject }.onEach(::own)
                    .map { table.upsert(it, q["on_conflict"]?.split(",") ?: table.key) }
                HttpMethod.Patch -> table.patch(filters, body!!.jsonObject.also(::own))
                HttpMethod.Delete -> table.delete(filters)
                else -> fail(405, "message" to "Unsupported method $method")
            }
        }
        val select = q["select"]?.takeIf { it != "*" }?.split(",")
        // A selected column that the row lacks comes back as null, where PostgREST rejects an
        // unknown column. Renames and embedded resources in select are taken as literal column
        // names.
        val out = JsonArray(rows.map { r -> select?.let { cols -> JsonObject(cols.associateWith { r[it] ?: JsonNull }) } ?: r })
        if (method == HttpMethod.Get) return out
        val status = if (method == HttpMethod.Post) HttpStatusCode.Created else HttpStatusCode.NoContent
        if ("return=representation" !in call.request.headers["Prefer"].orEmpty()) call.respond(status)
        else call.respondText(out.toString(), ContentType.Application.Json, if (method == HttpMethod.Post) status else HttpStatusCode.OK)
        return null
    }

    /** `order=a.desc,b.asc`; nulls sort last ascending and first descending, as in Postgres. */
    private fun order(spec: String?): Comparator<JsonObject> = spec.orEmpty().split(",").filter { it.isNotBlank() }.map { part ->
        val c = compareBy<JsonObject, Comparable<Any>?>(nullsLast()) { sortKey(it[part.substringBefore('.')]) }
        // Only `desc` is read from each term. PostgREST's `nullsfirst` and `nullslast` modifiers
        // are ignored here, so nulls always keep the default placement.
        if (part.split('.').drop(1).contains("desc")) c.reversed() else c
    }.fold(Comparator { _, _ -> 0 }) { a, b -> a.then(b) }

    @Suppress("UNCHECKED_CAST")
    private fun sortKey(e: JsonElement?): Comparable<Any>? {
        val p = e as? JsonPrimitive ?: return null
        if (p is JsonNull) return null
        return (if (p.isString) p.content else p.doubleOrNull ?: p.content) as Comparable<Any>
    }

    private suspend fun ApplicationCall.body(): JsonElement = Json.parseToJsonElement(receiveText())

    /** Checks the apikey, runs [block] and replies with its JSON (null: the block replied itself) or its failure. */
    private suspend fun ApplicationCall.answer(block: suspend () -> JsonElement?) {
        networkLatency()
        val (status, reply) = try {
            // Any non-blank apikey passes here, whereas Supabase checks the key itself.
            if (request.headers["apikey"].isNullOrBlank()) fail(401, "message" to "No API key found in request")
            HttpStatusCode.OK to (block() ?: return)
        } catch (f: AccountFail) {
            HttpStatusCode.fromValue(f.status) to f.body
        } catch (e: IllegalArgumentException) {
            HttpStatusCode.BadRequest to buildJsonObject { put("message", e.message ?: "Bad request") }
        }
        respondText(reply.toString(), ContentType.Application.Json, status)
    }
}
