// Stand-in for the app's servers, for tests and for running the app on this machine: the account and
// sync API (v1/...), media files (media/v1/{kind}/{sha256}.{ext} from stubs/media), crash reports and
// the update check, all on one port of 127.0.0.1. Everything is kept in memory. Sign-in codes are
// printed to the console instead of mailed (and readable through [StandInServer.code]).
// Start: StandInServer().start(port = 0) gives the base URL to put in the system property
// ouimot.server; main() below starts one on port 8787 (or the port given as argument).
package xyz.brinotro.ouimot.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.UUID
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import xyz.brinotro.ouimot.rules.RulesEngine

class StandInServer(private val media: File = File("stubs/media")) {

    /** A release offered to the update check, with its package. */
    class Release(val versionCode: Long, val versionName: String, val apk: ByteArray, val minimumVersionCode: Long = 0, val notes: String = "")

    /** The release the update check is offered; null answers 404 (no update). */
    @Volatile var release: Release? = null
    /** Builds whose `x-ouimot-client` number is below this get 426 from every API call. */
    @Volatile var minimumClient = 0L
    /** Crash-report bodies received, oldest first. */
    val crashReports: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    private class Account(val id: String, var email: String?) {
        var password: String? = null
        var generation = UUID.randomUUID().toString()
        val log = mutableListOf<JsonObject>()
        val seqs = mutableMapOf<String, MutableList<String>>()   // stream -> event ids by seq
        val wordEvents = mutableMapOf<String, MutableList<JsonObject>>()
        val words = mutableMapOf<String, Pair<JsonElement, Long>>()
        val notes = mutableMapOf<String, Pair<JsonElement, Long>>()
        val settings = mutableMapOf<String, Pair<JsonElement, Long>>()
        val devices = mutableMapOf<String, JsonElement>()
        val feedback = mutableListOf<JsonObject>()
    }

    private class Session(val account: Account, val deviceId: String, val access: String, val refresh: String)

    private val codes = mutableMapOf<String, String>()
    private val accounts = mutableMapOf<String, Account>()          // by email
    private val sessions = mutableMapOf<String, Session>()          // by access token
    private val refreshes = mutableMapOf<String, Session>()         // by refresh token
    private val deleted = mutableSetOf<String>()                    // refresh tokens of deleted accounts
    private val rules by lazy { RulesEngine.bundled() }
    private var http: HttpServer? = null

    /** The last sign-in code sent to [email]. */
    @Synchronized fun code(email: String): String? = codes[email]

    /** The word feedback the account signed in as [email] has sent, oldest first. */
    @Synchronized fun feedback(email: String): List<JsonObject> = accounts[email]?.feedback?.toList() ?: emptyList()

    /** Starts listening on 127.0.0.1; returns the base URL, ending in "/". */
    fun start(port: Int = 0): String {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { exchange -> try { serve(exchange) } finally { exchange.close() } }
        server.start()
        http = server
        return "http://127.0.0.1:${server.address.port}/"
    }

    fun stop() { http?.stop(0); http = null }

    private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json")

    private fun json(status: Int, body: JsonElement) = Reply(status, body.toString().encodeToByteArray())
    private fun error(status: Int, code: String) = json(status, buildJsonObject { put("error", code) })
    private val ok get() = json(200, JsonObject(emptyMap()))

    private fun serve(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimStart('/')
        val method = exchange.requestMethod
        val body = exchange.requestBody.readBytes()
        val reply = try {
            synchronized(this) { route(method, path, body, exchange) }
        } catch (e: Exception) {
            e.printStackTrace()
            error(500, "internal")
        }
        exchange.responseHeaders.add("content-type", reply.type)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) exchange.responseBody.write(reply.body)
    }

    private fun route(method: String, path: String, raw: ByteArray, exchange: HttpExchange): Reply {
        if (method == "GET" && path.startsWith("media/v1/")) {
            val file = File(media, path.removePrefix("media/v1/"))
            return if (file.isFile && file.canonicalPath.startsWith(media.canonicalPath)) Reply(200, file.readBytes(), "application/octet-stream") else error(404, "not_found")
        }
        val build = exchange.requestHeaders.getFirst("x-ouimot-client")?.substringAfter('/')?.toLongOrNull()
        if (build != null && build < minimumClient) return error(426, "upgrade_required")
        val body = if (raw.isEmpty()) JsonObject(emptyMap()) else Json.parseToJsonElement(raw.decodeToString()).jsonObject
        val session = exchange.requestHeaders.getFirst("authorization")?.removePrefix("Bearer ")?.let { sessions[it] }
        return when ("$method $path") {
            "GET v1/config" -> ok
            "POST v1/crash-reports" -> { crashReports += raw.decodeToString(); ok }
            "GET v1/releases/android" -> release?.let { r ->
                json(200, buildJsonObject {
                    put("versionCode", r.versionCode); put("versionName", r.versionName)
                    put("minimumVersionCode", r.minimumVersionCode); put("url", "v1/releases/android/${r.versionCode}.apk")
                    put("sha256", MessageDigest.getInstance("SHA-256").digest(r.apk).joinToString("") { "%02x".format(it) })
                    put("size", r.apk.size); put("notes", r.notes)
                })
            } ?: error(404, "not_found")
            "GET v1/releases/android/${release?.versionCode}.apk" -> Reply(200, release!!.apk, "application/vnd.android.package-archive")
            "POST v1/auth/email/start" -> {
                val email = body.string("email") ?: ""
                if (!email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) return error(400, "bad_email")
                codes[email] = "%06d".format(Random.nextInt(1_000_000))
                println("[stand-in server] sign-in code for $email: ${codes[email]}")
                ok
            }
            "POST v1/auth/email/verify" -> {
                val email = body.string("email") ?: ""
                if (codes[email] == null || codes[email] != body.string("code")) return error(400, "code_rejected")
                codes.remove(email)
                signIn(accounts.getOrPut(email) { Account(UUID.randomUUID().toString(), email) }, body)
            }
            "POST v1/auth/email/password" -> {
                val account = accounts[body.string("email")]
                if (account?.password == null || account.password != body.string("password")) return error(400, "password_rejected")
                signIn(account, body)
            }
            "POST v1/auth/refresh" -> {
                val token = body.string("refreshToken")
                if (token in deleted) return error(401, "account_deleted")
                val old = refreshes.remove(token) ?: return error(401, "not_signed_in")
                sessions.remove(old.access)
                tokens(old.account, old.deviceId)
            }
            "POST v1/auth/logout" -> { session?.let { sessions.remove(it.access); refreshes.remove(it.refresh) }; ok }
            else -> signed(method, path, body, session ?: return error(401, "not_signed_in"))
        }
    }

    private fun signIn(account: Account, body: JsonObject): Reply {
        val device = body["device"]
        val deviceId = (device as? JsonObject)?.string("deviceId") ?: ""
        if (device != null) account.devices[deviceId] = device
        return tokens(account, deviceId)
    }

    private fun tokens(account: Account, deviceId: String): Reply {
        val session = Session(account, deviceId, UUID.randomUUID().toString(), UUID.randomUUID().toString())
        sessions[session.access] = session
        refreshes[session.refresh] = session
        return json(200, buildJsonObject {
            put("userId", account.id); put("accessToken", session.access)
            put("refreshToken", session.refresh); put("expiresIn", 3600)
        })
    }

    private fun signed(method: String, path: String, body: JsonObject, session: Session): Reply {
        val account = session.account
        return when ("$method $path") {
            "GET v1/account" -> json(200, buildJsonObject {
                put("signIns", JsonArray(listOfNotNull(account.email?.let { JsonPrimitive("email") })))
                put("password", account.password != null)
            })
            "POST v1/account/email" -> {
                val email = body.string("email") ?: ""
                if (codes[email] == null || codes[email] != body.string("code")) return error(400, "code_rejected")
                if (accounts[email].let { it != null && it != account }) return error(409, "email_taken")
                if (account.email != null) proof(account, body)?.let { return it }
                codes.remove(email)
                account.email?.let { accounts.remove(it) }
                account.email = email
                accounts[email] = account
                ok
            }
            "DELETE v1/account/email" -> error(400, "only_sign_in")
            "PUT v1/account/password" -> {
                if (account.email == null) return error(400, "no_email")
                val password = body.string("password") ?: ""
                if (password.codePointCount(0, password.length) !in 8..128) return error(400, "bad_password")
                proof(account, body)?.let { return it }
                account.password = password
                ok
            }
            "DELETE v1/account/password" -> { proof(account, body)?.let { return it }; account.password = null; ok }
            "DELETE v1/account" -> {
                account.email?.let { accounts.remove(it) }
                for (s in sessions.values.filter { it.account == account }) {
                    sessions.remove(s.access); refreshes.remove(s.refresh); deleted += s.refresh
                }
                ok
            }
            "POST v1/feedback" -> { account.feedback += body; ok }
            "POST v1/sync" -> sync(account, session.deviceId, body)
            else -> error(404, "not_found")
        }
    }

    /** Null when [body] carries a proof that holds, else the refusal. */
    private fun proof(account: Account, body: JsonObject): Reply? {
        val proof = body["proof"] as? JsonObject ?: return error(403, "proof_required")
        val holds = proof.string("password")?.let { it == account.password }
            ?: (proof.string("email") == account.email && codes[account.email] != null && codes[account.email] == proof.string("code")).also {
                if (it) codes.remove(account.email)
            }
        return if (holds) null else error(403, "proof_rejected")
    }

    // -- sync -------------------------------------------------------------------------------------

    /** Takes the pushed events of one stream in order, then answers what changed after `since`,
     *  a page of at most `limit` log positions at a time. */
    private fun sync(account: Account, deviceId: String, body: JsonObject): Reply {
        if (body.string("generation") != account.generation) {
            return json(409, buildJsonObject { put("ok", false); put("error", "resync_required"); put("generation", account.generation) })
        }
        val since = body["since"]?.jsonPrimitive?.longOrNull ?: 0
        if (since > account.log.size) return json(409, buildJsonObject { put("ok", false); put("error", "server_behind") })
        val results = mutableListOf<JsonElement>()
        for (element in body["events"]?.jsonArray ?: JsonArray(emptyList())) {
            val event = element.jsonObject
            val ids = account.seqs.getOrPut(event.string("stream") ?: "") { mutableListOf() }
            val seq = event["seq"]?.jsonPrimitive?.intOrNull ?: 0
            results += when {
                seq in 1..ids.size -> buildJsonObject { put("status", "duplicate") }
                seq == ids.size + 1 -> { ids += event.string("id") ?: ""; accept(account, event); buildJsonObject { put("status", "ok") } }
                else -> buildJsonObject { put("status", "gap"); put("expectedSeq", ids.size + 1) }
            }
            if (seq > ids.size) break
        }
        val head = account.log.size.toLong()
        val limit = body["limit"]?.jsonPrimitive?.longOrNull ?: 500
        val upto = minOf(head, since + maxOf(1, limit))
        val asked = ((body["streams"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()) + listOfNotNull(body.string("stream")))
            .filter { !account.seqs[it].isNullOrEmpty() }
        fun changed(values: Map<String, Pair<JsonElement, Long>>, name: String) = JsonArray(values.filter { it.value.second in (since + 1)..upto }.map { (key, value) ->
            buildJsonObject { put(if (name == "words") "wordId" else "key", key); put(if (name == "words") "state" else "value", value.first); put("rev", value.second) }
        })
        return json(200, buildJsonObject {
            put("ok", true); put("generation", account.generation)
            put("results", JsonArray(results)); put("head", head); put("upto", upto)
            put("streams", JsonObject(asked.associateWith { JsonPrimitive(account.seqs.getValue(it).size) }))
            put("heads", JsonObject(asked.associateWith { JsonPrimitive(account.seqs.getValue(it).last()) }))
            put("words", changed(account.words, "words"))
            put("notes", changed(account.notes, "notes"))
            put("settings", changed(account.settings, "settings"))
            // Other devices' events on this page, as they were pushed.
            put("events", JsonArray(account.log.subList(since.toInt(), upto.toInt()).filter { it.string("deviceId") != deviceId }))
        })
    }

    /** Appends [event] to the account's log and settles what it changes: a word's state replayed
     *  from its events through the rules bundle, a note, a setting, or (a reset) every word. */
    private fun accept(account: Account, event: JsonObject) {
        account.log += event
        val rev = account.log.size.toLong()
        val word = event.string("wordId")
        val data = event["data"] as? JsonObject ?: JsonObject(emptyMap())
        when (event.string("type")) {
            "review", "review_correction", "exposure", "word_introduced", "word_known_set" -> if (word != null) {
                val events = account.wordEvents.getOrPut(word) { mutableListOf() }.apply { add(event) }
                account.words[word] = Json.parseToJsonElement(rules.replayWord(JsonArray(events).toString())) to rev
            }
            "note_set" -> if (word != null) {
                val text = (data["value"] as? JsonPrimitive)?.contentOrNull
                account.notes["$word/${data.string("kind")}"] = (if (text == null) JsonNull else buildJsonObject {
                    put("text", text); put("enabled", (data["enabled"] as? JsonPrimitive)?.booleanOrNull ?: true)
                }) to rev
            }
            "setting_set" -> data.string("key")?.let { account.settings[it] = (data["value"] ?: JsonNull) to rev }
            "progress_reset" -> {
                account.wordEvents.clear()
                for (key in account.words.keys) account.words[key] = JsonNull to rev
            }
        }
    }

    private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
}

/** Starts a stand-in server and keeps it running: `[port]`, 8787 by default. The system property
 *  ouimot.release, "<file> <versionCode> <versionName> [minimumVersionCode]", offers that file as an update. */
fun main(args: Array<String>) {
    val server = StandInServer()
    val release = System.getProperty("ouimot.release").orEmpty().split(' ').filter { it.isNotEmpty() }
    if (release.isNotEmpty()) server.release = StandInServer.Release(release[1].toLong(), release[2], File(release[0]).readBytes(), release.getOrNull(3)?.toLong() ?: 0)
    val base = server.start(args.firstOrNull()?.toIntOrNull() ?: 8787)
    println("stand-in server at $base (run the app with -Douimot.server=$base)")
    Thread.currentThread().join()
}
