package xyz.brinotro.ouimot.sync

import java.io.File
import java.net.URI
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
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

@RunWith(RobolectricTestRunner::class)
class TmpSyncCheckTest {
    @Test fun twoDevices() = runBlocking {
        AndroidKeyStoreStandIn.install()
        val server = StandInServer()
        val base = server.start()
        val context = RuntimeEnvironment.getApplication()
        val rules = RulesEngine.bundled()
        val email = "a@example.org"; val word = "fr-996c8da3ca1c"
        fun device(n: String): Triple<UserStore, ServerClient, AccountService> {
            val store = UserStore(File(context.filesDir, "$n/local.sqlite").apply { parentFile!!.mkdirs() }, rules, { "t" })
            val client = ServerClient(URI(base), OkHttpTransport(), KeystoreCredentialStore(context, "$n.bin"), "android/1")
            return Triple(store, client, AccountService(client, store))
        }
        val (s1, c1, a1) = device("one")
        c1.sendEmailCode(email)
        try { c1.signInWithEmail(email, "wrong", a1.device("android", "1", "15")); error("no") } catch (e: ServerError.Refused) { assertEquals("code_rejected", e.code) }
        c1.signInWithEmail(email, server.code(email)!!, a1.device("android", "1", "15"))
        println(a1.finishSignIn())
        s1.record(LearningEvent.Introduced(word), Instant.now())
        s1.record(LearningEvent.Review(word, ReviewRecord(Track.recognition, Grade.good, cue = Cue.text, answer = AnswerKind.selfGraded)), Instant.now())
        println(a1.sync())
        assertEquals(0, a1.unsyncedCount())
        val state = s1.stateJSON(word); assertNotNull(state); println(state)
        assertEquals(c1.account, KeystoreCredentialStore(context, "one.bin").load())
        val (s2, c2, a2) = device("two")
        c2.sendEmailCode(email)
        c2.signInWithEmail(email, server.code(email)!!, a2.device("android", "1", "15"))
        println(a2.finishSignIn())
        assertEquals(state, s2.stateJSON(word))
        server.minimumClient = 5
        try { a1.sync(); error("no") } catch (e: ServerError.UpgradeRequired) {}
        server.stop()
    }
}
