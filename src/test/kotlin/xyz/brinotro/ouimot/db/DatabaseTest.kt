/*
 * Tests the Database wrapper on an in-memory SQLite. Nested transaction blocks act as savepoints,
 * a failing statement aborts the whole outer transaction and names its SQL, and executeScript
 * splits a script only at real statement ends.
 */
package xyz.brinotro.ouimot.db

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class DatabaseTest {
    /**
     * Sorting by name keeps the expected lists below independent of insert order.
     */
    private fun Database.names() = query("SELECT name FROM t ORDER BY name") { it.string(0) }

    @Test
    fun transactionsSavepointsAndRollback() { Database.inMemory().use { db ->
        db.executeScript("CREATE TABLE t (name TEXT NOT NULL UNIQUE, n INTEGER); INSERT INTO t VALUES ('a;b', 1);")
        db.transaction {
            db.execute("INSERT INTO t VALUES (?, ?)", "b", 2L)
            assertTrue(db.inTransaction)
            // a failing nested block rolls back only its savepoint
            assertThrows(IllegalStateException::class.java) {
                db.transaction { db.execute("INSERT INTO t VALUES ('c', 3)"); error("undo c") }
            }
            db.transaction { db.execute("INSERT INTO t VALUES ('d', NULL)") }
        }
        assertFalse(db.inTransaction)
        assertEquals(listOf("a;b", "b", "d"), db.names())
        // a failing statement names its SQL and rolls back the whole transaction
        val failed = assertThrows(DatabaseException::class.java) {
            db.transaction {
                db.execute("INSERT INTO t VALUES ('e', 5)")
                // 'b' already exists under the UNIQUE constraint, so this statement fails and also
                // undoes 'e'.
                db.execute("INSERT INTO t VALUES ('b', 6)")
            }
        }
        assertTrue(failed.message!!.contains("INSERT INTO t VALUES ('b', 6)"))
        assertEquals(listOf("a;b", "b", "d"), db.names())
        db.execute("UPDATE t SET n = n + 1")
        // changes() counts the rows the last UPDATE touched: all three, including 'd', whose NULL
        // n stays NULL.
        assertEquals(3, db.changes())
        assertEquals(listOf(2L, 3L, null), db.query("SELECT n FROM t ORDER BY name") { it.longOrNull(0) })
        // A bind argument of an unsupported type is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { db.execute("SELECT ?", Any()) }
    } }

    @Test
    fun scriptsSplitOutsideQuotesCommentsAndTriggers() {
        // Three statements: the semicolons in the line comment, in the quoted 'q;', inside the
        // trigger body and in the block comment do not split.
        val script = "CREATE TABLE a (x); -- one; two\nCREATE TRIGGER t AFTER INSERT ON a BEGIN DELETE FROM a WHERE x = 'q;'; END; /* ; */ SELECT 1"
        assertEquals(3, splitStatements(script).size)
        Database.inMemory().use { db ->
            db.executeScript(script)
            db.execute("INSERT INTO a VALUES ('q;')")
            // The trigger deletes the inserted 'q;' row, which shows its body survived splitting
            // whole.
            assertEquals(0L, db.long("SELECT count(*) FROM a"))
        }
    }
}
