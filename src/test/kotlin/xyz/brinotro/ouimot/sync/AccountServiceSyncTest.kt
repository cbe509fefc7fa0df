/*
 * Syncs two simulated devices of one account through StandInServer, each with its own UserStore
 * file, a ServerClient with its own keystore-backed credential file, and an AccountService. One
 * device signs in with an email code, records an introduction and a review and uploads them; the
 * second then signs in and must end up with the same word state. Raising the server's minimum
 * client version then makes sync fail.
 */
package xyz.brinotro.ouimot.sync

import java.io.File
import java.net.URI
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import xyz.brinotro.ouimot.app.platform.KeystoreCredentialStore
import xyz.brinotro.ouimot.core.AnswerKind
import xyz.brinotro.ouimot.core.Cue
import xyz.brinotro.ouimot.core.Grade
import xyz.brinotro.ouimot.core.LearningEvent
import xyz.brinotro.ouimot.core.ReviewRecord
import xyz.brinotro.ouimot.core.Track
import xyz.brinotro.ouimot.rules.RulesEngine
import xyz.brinotro.ouimot.store.UserStore
import xyz.brinotro.ouimot.stubs.AndroidKeyStoreStandIn
import xyz.brinotro.ouimot.stubs.StandInServer

/** Two devices of one account, each a UserStore with its own AccountService, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AccountServiceSyncTest {
    private val server = StandInServer()
    private val base = server.start()
    private val context = RuntimeEnvironment.getApplication()
    private val rules = RulesEngine.bundled()
    private val email = "lea@example.org"
    private val word = "fr-996c8da3ca1c"

    /**
     * Both devices' stores use the one rules engine, so it is closed here with the server after
     * each test.
     */
    @After fun down() { server.stop(); rules.close() }

    private class Device(val store: UserStore, val client: ServerClient, val account: AccountService)

    private fun device(name: String): Device {
        /**
         * The credential store needs the AndroidKeyStore provider, so it is installed before each
         * device is built; a second install does nothing.
         */
        AndroidKeyStoreStandIn.install()
        /**
         * Each device name gets its own directory and credential file, so the two devices share
         * only the server and the rules engine.
         */
        val store = UserStore(File(context.filesDir, "$name/local.sqlite").apply { parentFile!!.mkdirs() }, rules, { "test" })
        val client = ServerClient(URI(base), OkHttpTransport(), KeystoreCredentialStore(context, "$name.bin"), "android/1")
        return Device(store, client, AccountService(client, store))
    }

    private suspend fun Device.signIn(code: String? = null) {
        client.sendEmailCode(email)
        // Without a code, the code the server issued for this email is used; a given code is sent
        // as it stands.
        client.signInWithEmail(email, code ?: server.code(email)!!, account.device("android", "1", "15"))
    }

    @Test
    fun aReviewSyncedOnOneDeviceIsTheWordStateOnTheOther() = runBlocking {
        val one = device("one")
        // A wrong code surfaces as ServerError.Refused carrying the server's code_rejected.
        val refused = runCatching { one.signIn("wrong") }.exceptionOrNull() as ServerError.Refused
        assertEquals("code_rejected", refused.code)
        one.signIn()
        assertNotNull((one.account.finishSignIn() as AccountService.SignInResult.Ready).report)
        val now = Instant.now()
        one.store.record(LearningEvent.Introduced(word), now)
        one.store.record(LearningEvent.Review(word, ReviewRecord(Track.recognition, Grade.good, cue = Cue.text, answer = AnswerKind.selfGraded)), now)
        // The introduction and the review are both uploaded, leaving nothing unsynced.
        assertEquals(2, one.account.sync()!!.uploaded)
        assertEquals(0, one.account.unsyncedCount())
        val state = one.store.stateJSON(word)
        assertNotNull(state)
        // The sign-in survives a restart of its store.
        assertEquals(one.client.account, KeystoreCredentialStore(context, "one.bin").load())

        val two = device("two")
        two.signIn()
        assertNotNull((two.account.finishSignIn() as AccountService.SignInResult.Ready).report)
        // After finishing sign-in, device two holds the same state JSON for the word as device
        // one.
        assertEquals(state, two.store.stateJSON(word))

        server.minimumClient = 2
        // Now that the server demands client version 2, sync throws UpgradeRequired.
        assertThrows(ServerError.UpgradeRequired::class.java) { runBlocking { one.account.sync() } }
        Unit
    }
}
