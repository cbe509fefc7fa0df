/*
 * Checks that a UserStore on a file runs its migrations on first open and refuses an invalid event
 * before writing anything. On reopening the same file it must find the same device id and the
 * recorded setting.
 */
package xyz.brinotro.ouimot.store

import android.app.Application
import java.io.File
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import xyz.brinotro.ouimot.core.JSONValue
import xyz.brinotro.ouimot.core.LearningEvent
import xyz.brinotro.ouimot.rules.RulesEngine

/** Robolectric only so that the rules library loads in the same class loader as the other data tests. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UserStoreTest {
    @Test
    fun migratesAFileOnceAndKeepsItsRecordsAcrossOpens() { RulesEngine.bundled().use { rules ->
        val file = File.createTempFile("local", ".sqlite").also { it.delete() }
        val now = Instant.parse("2026-12-16T10:00:00Z")
        // The block's last value, the device id, is kept for comparison after reopening.
        val device = UserStore(file, rules, { "v1" }).use { store ->
            assertEquals(listOf("1", "2", "3", "4"), store.db.query("SELECT identifier FROM grdb_migrations ORDER BY identifier") { it.string(0) })
            store.record(LearningEvent.Setting("pace", JSONValue.Number(2)), now)
            // a bad word id is refused before anything is written
            assertThrows(StoreError::class.java) { store.record(LearningEvent.Introduced("bad id"), now) }
            assertEquals(1, store.allEvents().size)
            store.db.string("SELECT device_id FROM device")
        }
        UserStore(file, rules, { "v1" }).use { store ->
            assertEquals(device, store.db.string("SELECT device_id FROM device"))
            assertEquals(2, store.setting("pace")?.intValue)
            // The exam_attempts table exists after reopening and is empty.
            assertEquals(0L, store.db.long("SELECT count(*) FROM exam_attempts"))
        }
        file.delete()
    } }
}
