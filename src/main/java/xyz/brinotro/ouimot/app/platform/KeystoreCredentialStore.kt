package xyz.brinotro.ouimot.app.platform

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import java.io.File
import java.security.KeyStore
import java.security.UnrecoverableKeyException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import xyz.brinotro.ouimot.sync.CredentialStore
import xyz.brinotro.ouimot.sync.Credentials

/**
 * Stores the sign-in encrypted with a key kept in the Android Keystore, so the
 * file cannot be read anywhere but on this phone.
 */
class KeystoreCredentialStore(
    context: Context,
    name: String = "credentials.bin",
) : CredentialStore {

    private val file = File(context.noBackupFilesDir, name)

    // Load and save each read or replace the whole file, so they must not interleave.
    private val lock = Any()

    override fun load(): Credentials? = synchronized(lock) {
        if (!file.exists()) return@synchronized null
        val sealed = file.readBytes()
        // A file no longer than the 12-byte iv holds no ciphertext or tag.
        if (sealed.size <= IV_LENGTH) return@synchronized forget()
        // Without its key the file can never be read again.
        val key = try {
            key(create = false)
        } catch (unrecoverable: UnrecoverableKeyException) {
            null
        } ?: return@synchronized forget()
        val plain = try {
            Cipher.getInstance(TRANSFORMATION).run {
                // The first IV_LENGTH bytes are the iv; 128 is the GCM tag length in bits, so
                // tampered bytes fail in doFinal.
                init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, sealed, 0, IV_LENGTH))
                doFinal(sealed, IV_LENGTH, sealed.size - IV_LENGTH)
            }
        } catch (stale: KeyPermanentlyInvalidatedException) {
            // A sign-in that can no longer be decrypted is better gone than stuck.
            return@synchronized forget()
        } catch (garbled: BadPaddingException) {
            return@synchronized forget()
        } catch (garbled: IllegalBlockSizeException) {
            return@synchronized forget()
        }
        try {
            json.decodeFromString(Credentials.serializer(), plain.toString(Charsets.UTF_8))
        } catch (unreadable: SerializationException) {
            // Not a sign-in this build can read; drop it instead of failing every load.
            forget()
        } catch (unreadable: IllegalArgumentException) {
            forget()
        }
    }

    override fun save(credentials: Credentials?) = synchronized(lock) {
        if (credentials == null) {
            file.delete()
            return@synchronized
        }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // With create true the key is found or generated, so the non-null assertion holds; the
        // first save creates the key.
        cipher.init(Cipher.ENCRYPT_MODE, key(create = true)!!)
        // The iv goes in front of the ciphertext; load reads it back from there.
        val bytes = cipher.iv + cipher.doFinal(
            json.encodeToString(Credentials.serializer(), credentials).toByteArray(Charsets.UTF_8),
        )
        // The staging file sits beside the target so the rename stays in one directory.
        val staging = File(file.parentFile, file.name + ".new")
        staging.outputStream().use {
            it.write(bytes)
            // Flushed to disk before the rename, so a crash never leaves the target holding
            // unsynced bytes.
            it.fd.sync()
        }
        // On failure the previous file is left untouched and only the staging copy is removed.
        if (!staging.renameTo(file)) {
            staging.delete()
            throw IllegalStateException("the sign-in could not be saved")
        }
    }

    /**
     * Returns null so load can hand its result straight back as "no sign-in".
     */
    private fun forget(): Credentials? {
        file.delete()
        return null
    }

    private fun key(create: Boolean): SecretKey? {
        val keystore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (keystore.getKey(ALIAS, null) as? SecretKey)?.let { return it }
        // Reading must never create a key, or a lost key would be silently replaced.
        if (!create) return null
        @Suppress("NewApi")
        val spec = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE).run {
            init(spec)
            generateKey()
        }
    }

    private companion object {
        const val KEYSTORE = "AndroidKeyStore"
        const val ALIAS = "ouimot-credentials"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        /**
         * GCM iv length in bytes, and the size of the prefix save writes.
         */
        const val IV_LENGTH = 12
        /**
         * Unknown fields from a newer build are ignored rather than making the sign-in unreadable.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}
