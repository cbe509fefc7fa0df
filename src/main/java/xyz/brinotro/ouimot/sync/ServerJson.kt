package xyz.brinotro.ouimot.sync

import java.util.concurrent.CancellationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Reads server replies; keys this build does not know are skipped. */
val serverJson = Json { ignoreUnknownKeys = true }

/** A JSON body as UTF-8 bytes. */
fun JsonObject.bytes(): ByteArray = toString().encodeToByteArray()

/** Who is asking: sent with every sign-in. */
data class DeviceInfo(val deviceId: String, val platform: String, val appVersion: String, val osVersion: String) {
    val json: JsonObject
        get() = buildJsonObject {
            put("deviceId", deviceId)
            put("platform", platform)
            put("appVersion", appVersion)
            put("osVersion", osVersion)
        }
}

/** The proof as sent in a request body. */
val ServerClient.Proof.json: JsonObject
    get() = when (this) {
        is ServerClient.Proof.Password -> buildJsonObject { put("password", password) }
        is ServerClient.Proof.Code -> buildJsonObject { put("email", email); put("code", code) }
    }

/** The server's configuration (`GET v1/config`). */
@Serializable
class ServerConfig

/** Runs [work]; any failure but cancellation gives null. */
internal suspend fun <T> attempt(work: suspend () -> T): T? = try {
    work()
} catch (cancelled: CancellationException) {
    throw cancelled
} catch (e: Exception) {
    null
}
