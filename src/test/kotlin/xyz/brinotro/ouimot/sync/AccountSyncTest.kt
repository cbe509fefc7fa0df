/*
 * Runs the same sign-in and sync through AppModel, as the screens see them, with the StandIn rule
 * pointing the app at a fresh StandInServer. Each action returns null on success and the app's
 * user-facing text on failure. A too-old client must show the upgrade text for both sync and
 * sending a code.
 */
package xyz.brinotro.ouimot.sync

import org.junit.Rule
import xyz.brinotro.ouimot.testing.StandIn
import android.os.Looper
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.core.AnswerKind
import xyz.brinotro.ouimot.core.Cue
import xyz.brinotro.ouimot.core.Grade
import xyz.brinotro.ouimot.core.LearningEvent
import xyz.brinotro.ouimot.core.ReviewRecord
import xyz.brinotro.ouimot.core.Track
import xyz.brinotro.ouimot.stubs.AndroidKeyStoreStandIn
import xyz.brinotro.ouimot.stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class AccountSyncTest {
    @get:Rule val standIn = StandIn()
    private val server get() = standIn.server
    private val email = "lea@example.org"
    private val word = "fr-996c8da3ca1c"


    /** An opened app, as MainActivity starts it. */
    private fun openedApp(): AppModel {
        val app = AppModel(RuntimeEnvironment.getApplication())
        app.start()
        val end = System.currentTimeMillis() + 60_000
        // Pumps the main looper until start leaves Starting, for at most a minute, then idles five
        // more times so follow-up work can settle.
        while (app.phase == AppModel.Phase.Starting && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        repeat(5) { shadowOf(Looper.getMainLooper()).idle() }
        // If the app ended in Failed, its message shows in the assertion failure.
        assertNull((app.phase as? AppModel.Phase.Failed)?.message)
        return app
    }

    @Test
    fun emailSignInRecordsSyncAndRefusalsReadAsTheAppSaysThem() = runBlocking {
        val app = openedApp()
        val services = app.services!!
        assertNull(app.sendEmailCode(email))
        // A wrong code comes back as the app's text for a rejected, expired or used code, and the
        // status stays SignedOut.
        assertEquals("验证码不对，或者已经过期、用过了。可以重新发一个。", app.signInWithEmail(email, "wrong"))
        assertEquals(AppModel.AccountStatus.SignedOut, app.accountStatus)
        assertNull(app.signInWithEmail(email, server.code(email)!!))
        assertEquals(AppModel.AccountStatus.SignedIn, app.accountStatus)

        val now = Instant.now()
        services.store.record(LearningEvent.Introduced(word), now)
        services.store.record(LearningEvent.Review(word, ReviewRecord(Track.recognition, Grade.good, cue = Cue.text, answer = AnswerKind.selfGraded)), now)
        app.sync()
        assertNull(app.syncInfo.problem)
        assertEquals(0, app.syncInfo.unsynced)
        assertNotNull(services.store.stateJSON(word))

        // Long.MAX_VALUE makes every client too old.
        server.minimumClient = Long.MAX_VALUE
        app.sync()
        assertEquals(AppModel.UPGRADE_TEXT, app.syncInfo.problem)
        assertEquals(AppModel.UPGRADE_TEXT, app.sendEmailCode(email))
    }
}
