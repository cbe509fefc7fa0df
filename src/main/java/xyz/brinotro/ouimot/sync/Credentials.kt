package xyz.brinotro.ouimot.sync

import java.time.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** The device's sign-in: the account, its tokens and when the access token runs out. */
@Serializable
data class Credentials(
    val userId: String,
    val accessToken: String,
    val refreshToken: String,
    @Serializable(InstantText::class) val accessExpiresAt: Instant,
    /** False for a guest sign-in. */
    val registered: Boolean,
)

/** Where the sign-in is kept between launches; null means none. */
interface CredentialStore {
    fun load(): Credentials?
    fun save(credentials: Credentials?)
}

/** An instant as ISO-8601 text, to the nanosecond. */
private object InstantText : KSerializer<Instant> {
    override val descriptor = PrimitiveSerialDescriptor("Instant", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: Instant) = encoder.encodeString(value.toString())
    override fun deserialize(decoder: Decoder): Instant = Instant.parse(decoder.decodeString())
}
