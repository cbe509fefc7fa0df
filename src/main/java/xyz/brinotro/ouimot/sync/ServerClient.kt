package xyz.brinotro.ouimot.sync

import java.net.URI
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Talks to the server and holds the device's sign-in:
 *
 * - a short-lived **access token**, sent with signed requests; and
 * - a **refresh token**, used to obtain a new access token when the old one
 *   expires.
 *
 * Refreshing is **one task shared by every caller**: the request that needs
 * it starts it, and any request that needs one while it is still running
 * waits for, and shares, that same result.
 *
 * A refresh the server answers with 401 signs the device out. A *lost
 * network* does not: it is reported as [ServerError.Unavailable].
 *
 * The credentials are held here and saved to the [CredentialStore].
 */
class ServerClient(
    private val base: URI,
    private val transport: Transport = OkHttpTransport(),
    private val store: CredentialStore,
    private val client: String? = null,
    private val now: () -> Instant = { Instant.now() },
) {

    private val lock = Mutex()
    private var renewal: Deferred<Credentials>? = null
    // Refreshes run in this scope rather than the caller's, so a caller cancelled while waiting
    // does not cancel a refresh others share. With SupervisorJob, one failed refresh does not
    // cancel the scope for later ones.
    private val renewals = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Volatile
    private var credentials: Credentials? =
        try {
            store.load()
        } catch (e: Exception) {
            null
        }

    /** The signed-in account's credentials, if there are any. Does not touch disk. */
    val account: Credentials? get() = credentials

    /** Fetches the server's configuration. */
    suspend fun config(): ServerConfig {
        val reply = post("GET", "v1/config", null)
        check(reply)
        return serverJson.decodeFromString(reply.data.decodeToString())
    }

    /** Signs in with an Apple identity token, sending along a guest sign-in if there is one. */
    suspend fun signInWithApple(
        identityToken: String,
        nonce: String,
        authorizationCode: String? = null,
        device: DeviceInfo,
    ): Credentials {
        val body = buildJsonObject {
            put("identityToken", identityToken)
            put("nonce", nonce)
            put("device", device.json)
            authorizationCode?.let { put("authorizationCode", it) }
        }.bytes()

        // A guest token the server no longer accepts is renewed and the
        // request is sent once more.
        var reply = post("POST", "v1/auth/apple", body, guestToken(false))
        // The guest token was refused, so a forced renewal is tried. If that signs the guest out,
        // the request is sent with no guest token.
        if (reply.status == 401 && reply.code == "not_signed_in") {
            reply = post("POST", "v1/auth/apple", body, guestToken(true))
        }
        check(reply)
        return store(reply.data, registered = true)
    }

    /** Asks the server to email a sign-in code. */
    suspend fun sendEmailCode(to: String) {
        check(post("POST", "v1/auth/email/start", buildJsonObject { put("email", to) }.bytes()))
    }

    /** Spends an emailed code to sign in. */
    suspend fun signInWithEmail(email: String, code: String, device: DeviceInfo): Credentials {
        val body = buildJsonObject {
            put("email", email)
            put("code", code)
            put("device", device.json)
        }.bytes()
        var reply = post("POST", "v1/auth/email/verify", body, guestToken(false))
        if (reply.status == 401 && reply.code == "not_signed_in") {
            reply = post("POST", "v1/auth/email/verify", body, guestToken(true))
        }
        check(reply)
        return store(reply.data, registered = true)
    }

    /** Signs in with an email and its password. */
    suspend fun signInWithPassword(email: String, password: String, device: DeviceInfo): Credentials {
        val body = buildJsonObject {
            put("email", email)
            put("password", password)
            put("device", device.json)
        }.bytes()
        val reply = post("POST", "v1/auth/email/password", body, null)
        check(reply)
        return store(reply.data, registered = true)
    }

    /** Which methods sign in as this account, and whether it has a password. */
    suspend fun accountInfo(): AccountInfo {
        val reply = signed("GET", "v1/account", null)
        check(reply)
        return serverJson.decodeFromString(reply.data.decodeToString())
    }

    @Serializable
    data class AccountInfo(val signIns: List<String>, val password: Boolean) {
        val hasEmail: Boolean get() = signIns.contains("email")
    }

    /** Adds an email sign-in to this account, confirmed with [code]. */
    suspend fun addEmail(email: String, code: String, proof: Proof? = null) {
        val body = buildJsonObject {
            put("email", email)
            put("code", code)
            proof?.let { put("proof", it.json) }
        }.bytes()
        check(signed("POST", "v1/account/email", body))
    }

    /** Stop signing in by email. */
    suspend fun removeEmail() {
        check(signed("DELETE", "v1/account/email", null))
    }

    /** Set (or change) the account's password, with [proof] of identity. */
    suspend fun setPassword(password: String, proof: Proof) {
        val body = buildJsonObject {
            put("password", password)
            put("proof", proof.json)
        }.bytes()
        check(signed("PUT", "v1/account/password", body))
    }

    /** Remove the password, with [proof] of identity. */
    suspend fun removePassword(proof: Proof) {
        check(signed("DELETE", "v1/account/password", buildJsonObject { put("proof", proof.json) }.bytes()))
    }

    /** Proof of identity sent with an account change. */
    sealed interface Proof {
        data class Password(val password: String) : Proof
        data class Code(val email: String, val code: String) : Proof
    }

    /** The guest sign-in's access token, if this device has one. */
    private suspend fun guestToken(force: Boolean): String? {
        val held = credentials ?: return null
        // A registered sign-in is never sent as a guest token.
        if (held.registered) return null
        // A token near its expiry, or one the caller was just refused with,
        // is renewed first. If the guest sign-in is gone, no token is sent.
        if (!force && secondsLeft(held) >= 60.0) return held.accessToken
        return try {
            renew().accessToken
        } catch (e: ServerError.SignedOut) {
            null
        }
    }

    /** Signs in as a named development account. */
    suspend fun signInForDevelopment(
        key: String,
        name: String,
        device: DeviceInfo,
    ): Credentials {
        val body = buildJsonObject {
            put("key", key)
            put("name", name)
            put("device", device.json)
        }.bytes()
        val reply = post("POST", "v1/dev/login", body)
        check(reply)
        return store(reply.data, registered = true)
    }

    /** Ends a sign-in: from this device, and — best effort — from the server. */
    suspend fun signOut() {
        // Nothing is sent when there was no sign-in.
        val held = forgetSignIn() ?: return
        endOnServer(held)
    }

    /**
     * Drops the sign-in **here** and returns what was dropped; the server
     * has not been told yet. Call [endOnServer] with the result afterwards,
     * or [resume] to put it back.
     */
    suspend fun forgetSignIn(): Credentials? = lock.withLock {
        // Reading and clearing happen under the same lock as renewals, so a refresh finishing
        // afterwards fails its refresh-token comparison instead of restoring this sign-in.
        val held = credentials
        forgetHeld()
        held
    }

    /** Undoes [forgetSignIn]. */
    suspend fun resume(held: Credentials) {
        lock.withLock {
            credentials = held
            try {
                store.save(held)
            } catch (e: Exception) {
            }
        }
    }

    /** Tells the server to end the sign-in, best effort. */
    suspend fun endOnServer(held: Credentials) {
        // Get a fresh access token if the current one is nearly gone, so
        // the logout call itself has a chance of authenticating.
        var token: String = held.accessToken
        // The refreshed tokens are used once for logout and never stored, since the sign-in has
        // already been dropped here. Any failure only means logout is sent with the old token.
        if (secondsLeft(held) < 60) {
            val refreshed = attempt { post("POST", "v1/auth/refresh", refreshBody(held.refreshToken)) }
            if (refreshed != null && refreshed.status == 200) {
                val tokens = attempt { decodeTokens(refreshed.data) }
                if (tokens != null) token = tokens.accessToken
            }
        }
        attempt { post("POST", "v1/auth/logout", null, token) }
    }

    /** Deletes the account, then ends the sign-in here. */
    suspend fun deleteAccount() {
        val reply = signed("DELETE", "v1/account", null)
        check(reply)
        // The account is forgotten only after the server accepted the delete; a refused delete
        // keeps the sign-in.
        lock.withLock {
            forgetHeld()
        }
    }

    /**
     * Sends one sync request and returns the response body, for a 200 or a
     * 409 alike.
     *
     * [userId] is the account the request was *built* against: if this
     * device is no longer signed in as that account, the request is not sent.
     */
    @Throws(ServerError.Refused::class, ServerError.SignInRequired::class, ServerError.Unavailable::class)
    suspend fun sync(body: ByteArray, userId: String? = null): ByteArray {
        val reply = signed("POST", "v1/sync", body, userId)
        return when {
            // A 409 carries a body the caller needs, so it is returned like a 200.
            reply.status == 200 || reply.status == 409 -> reply.data
            reply.status == 403 && reply.code == "sign_in_required" -> throw ServerError.SignInRequired
            // Unlike check(), a 429 here counts as Unavailable and keeps the server's retry-after;
            // a 500 has none.
            reply.status == 503 || reply.status == 429 -> throw ServerError.Unavailable(reply.retryAfter)
            reply.status == 500 -> throw ServerError.Unavailable(null)
            else -> throw ServerError.Refused(reply.status, reply.code)
        }
    }

    /** Sends feedback about one word. */
    suspend fun sendFeedback(id: String, wordId: String, contentVersion: String, kind: String, message: String) {
        val body = buildJsonObject {
            put("id", id)
            put("wordId", wordId)
            put("contentVersion", contentVersion)
            put("kind", kind)
            put("message", message)
        }.bytes()
        check(signed("POST", "v1/feedback", body))
    }

    // -- Requests -----------------------------------------------------------

    private suspend fun signed(method: String, path: String, body: ByteArray?, userId: String? = null): Reply {
        val held = credentials ?: throw ServerError.SignedOut
        if (userId != null && held.userId != userId) throw ServerError.SignedOut

        // A token about to expire is renewed before it is used.
        val current = if (secondsLeft(held) < 60) renew() else held
        // The refresh can take a while; if the account changed during it, the request must not go
        // out with the other account's token.
        if (credentials?.userId != held.userId) throw ServerError.SignedOut

        val first = post(method, path, body, current.accessToken)
        if (first.status != 401) return first

        // The access token was refused. Unless another caller has replaced
        // it already, renew it; then retry once.
        val afterReply = credentials
        if (afterReply == null || afterReply.userId != held.userId) throw ServerError.SignedOut
        // If a concurrent refresh already replaced the refused token, the new one is used rather
        // than spending the refresh token a second time.
        val replacement = if (afterReply.accessToken != current.accessToken) afterReply else renew()
        if (replacement.userId != held.userId) throw ServerError.SignedOut
        if (credentials?.userId != held.userId) throw ServerError.SignedOut
        val second = post(method, path, body, replacement.accessToken)
        if (second.status == 401) {
            // Clear the exact account rejected by the server, but keep a
            // concurrent sign-in for a different account intact.
            lock.withLock {
                // Between the reply and taking the lock another account may have signed in; only
                // the account the server refused is forgotten.
                if (credentials?.userId == held.userId) {
                    forgetHeld()
                }
            }
            throw ServerError.SignedOut
        }
        return second
    }

    /** Renews the access token, sharing one refresh with anything else that needs one at the same time. */
    @Throws(ServerError.SignedOut::class)
    private suspend fun renew(): Credentials {
        // The lock guards only the choice of task: the first caller records a new refresh in
        // renewal, and later callers get that same Deferred, so one refresh token is spent once
        // however many requests need it at the same moment.
        val task = lock.withLock {
            renewal ?: run {
                val held = credentials ?: throw ServerError.SignedOut
                renewals.async(start = CoroutineStart.LAZY) { renewing(held) }.also { renewal = it }
            }
        }
        // start() on a task already running does nothing, so every caller may call it, and it is
        // called after the lock is released. await() gives each caller the same Credentials, or
        // rethrows the same failure.
        task.start()
        return task.await()
    }

    private suspend fun renewing(held: Credentials): Credentials {
        val reply = try {
            post("POST", "v1/auth/refresh", refreshBody(held.refreshToken))
        } catch (e: Throwable) {
            // renewal is cleared on every outcome, so the next caller starts a fresh refresh
            // rather than receiving this failure again.
            lock.withLock { renewal = null }
            throw e
        }
        return lock.withLock {
            renewal = null
            // The sign-in changed while the refresh was under way.
            if (credentials?.refreshToken != held.refreshToken) throw ServerError.SignedOut
            when (reply.status) {
                // A refresh keeps the guest or registered flag of the sign-in it renewed.
                200 -> storeHeld(reply.data, registered = held.registered)
                401 -> {
                    forgetHeld()
                    throw if (reply.code == "account_deleted") ServerError.AccountDeleted
                    else ServerError.SignedOut
                }
                // The refresh token is not known to be gone, so keep the sign-in.
                429, 503 -> throw ServerError.Unavailable(reply.retryAfter)
                else -> throw ServerError.Refused(reply.status, reply.code)
            }
        }
    }

    // Negative once expired. With expiry at 12:00:30.500 and now 12:00:00, this is 30.5.
    private fun secondsLeft(held: Credentials): Double =
        (held.accessExpiresAt.toEpochMilli() - now().toEpochMilli()) / 1000.0

    private fun forgetHeld() {
        credentials = null
        // A failed save is ignored so the sign-out here still takes effect; the store may then
        // still hold the old credentials.
        try {
            store.save(null)
        } catch (e: Exception) {
        }
    }

    private suspend fun store(data: ByteArray, registered: Boolean): Credentials = lock.withLock {
        storeHeld(data, registered)
    }

    /** Saves new tokens; the caller holds [lock]. */
    private fun storeHeld(data: ByteArray, registered: Boolean): Credentials {
        val tokens = decodeTokens(data)
        val held = Credentials(
            userId = tokens.userId,
            accessToken = tokens.accessToken,
            refreshToken = tokens.refreshToken,
            accessExpiresAt = now().plusNanos((tokens.expiresIn * 1_000_000_000).toLong()),
            registered = registered,
        )
        credentials = held
        store.save(held)
        return held
    }

    private fun decodeTokens(data: ByteArray): Tokens =
        serverJson.decodeFromString(data.decodeToString())

    private fun refreshBody(refreshToken: String): ByteArray =
        buildJsonObject { put("refreshToken", refreshToken) }.bytes()

    // -- Transport ----------------------------------------------------------

    private suspend fun post(method: String, path: String, body: ByteArray?, token: String? = null): Reply {
        val headers = buildMap {
            if (body != null) put("content-type", "application/json")
            if (token != null) put("authorization", "Bearer $token")
            client?.let { put("x-ouimot-client", it) }
        }

        // Cancellation is rethrown before the catch-all so it is not reported as Unavailable, and
        // a ServerError raised by the transport keeps its own meaning.
        val response = try {
            transport.send(HttpRequest(method, url(path), headers, body))
        } catch (e: CancellationException) {
            throw e
        } catch (e: ServerError) {
            throw e
        } catch (e: Exception) {
            // Without a reply the server cannot have decided anything.
            throw ServerError.Unavailable(null)
        }
        // Only a number of seconds is understood; any other form of the header gives null.
        val retryAfter = response.header("retry-after")?.trim()?.toDoubleOrNull()

        // A proxy or load balancer stopping the request is not the server
        // deciding anything about the device.
        if (response.status == 502 || response.status == 504) {
            throw ServerError.Unavailable(retryAfter)
        }
        if (response.status == 426) {
            throw ServerError.UpgradeRequired
        }
        return Reply(response.status, response.body, retryAfter)
    }

    // Trimming keeps one slash between base and path whether or not the base ends with "/".
    private fun url(path: String): String =
        base.toString().trimEnd('/') + "/" + path

    /** Throws for any status but 200. */
    private fun check(reply: Reply) {
        when (reply.status) {
            200 -> Unit
            500 -> throw ServerError.Unavailable(null)
            503 -> throw ServerError.Unavailable(reply.retryAfter)
            else -> throw ServerError.Refused(reply.status, reply.code)
        }
    }

    private class Reply(val status: Int, val data: ByteArray, val retryAfter: Double?) {
        /** The string `error` field of a JSON body; falls back rather than throws. */
        val code: String
            get() = try {
                ((Json.parseToJsonElement(data.decodeToString()) as? JsonObject)?.get("error") as? JsonPrimitive)
                    ?.takeIf { it.isString }?.content
            } catch (e: Exception) {
                // A body that is not JSON, or whose error field is missing or not a string, gives
                // "unknown".
                null
            } ?: "unknown"
    }

    @Serializable
    private class Tokens(
        val userId: String,
        val accessToken: String,
        val refreshToken: String,
        val expiresIn: Double,
    )
}
