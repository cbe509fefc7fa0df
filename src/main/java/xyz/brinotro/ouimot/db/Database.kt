package xyz.brinotro.ouimot.db

import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * A thread-safe wrapper around a single SQLite connection, speaking in SQL strings
 * and plain values.
 */
class Database private constructor(private val connection: SQLiteConnection) : AutoCloseable {

    /**
     * Reentrant because transaction holds the lock while calling executeScript, which takes it
     * again. The same holds for execute or query called from inside a transaction block on the
     * same thread.
     */
    private val lock = ReentrantLock()
    private var closed = false

    /**
     * Nesting depth of open transactions. Savepoint names are derived from it so that
     * nested transactions never share a name.
     */
    private var depth = 0

    /** Run a statement that returns nothing (INSERT, UPDATE, DELETE, DDL). */
    fun execute(sql: String, vararg args: Any?): Unit =
        lock.withLock { prepare(sql, args).use { while (it.step()) {} } }

    /**
     * Run a whole script of `;`-separated statements.
     *
     * A prepared statement takes exactly one statement, so the script is split by
     * [splitStatements] and each piece is executed on its own.
     */
    fun executeScript(sql: String) {
        lock.withLock {
            check(!closed) { "the database is closed" }
            for (statement in splitStatements(sql)) {
                try {
                    connection.execSQL(statement)
                } catch (e: Exception) {
                    // Name the failing statement in the message.
                    throw DatabaseException("${e.message} in: ${statement.take(200)}", e)
                }
            }
        }
    }

    /** Run a query and map every row. */
    fun <T> query(sql: String, vararg args: Any?, row: (Row) -> T): List<T> =
        lock.withLock {
            prepare(sql, args).use { statement ->
                val out = ArrayList<T>()
                // One Row is reused for every step, so the mapper must copy values out. A Row kept
                // from an earlier call reads whatever row the statement is on now.
                val current = Row(statement)
                while (statement.step()) out.add(row(current))
                out
            }
        }

    /** Run a query and map the first row, or null if it has none. */
    fun <T> single(sql: String, vararg args: Any?, row: (Row) -> T): T? =
        lock.withLock {
            // Only the first row is stepped. Any further rows are dropped when the statement
            // closes.
            prepare(sql, args).use { statement ->
                if (statement.step()) row(Row(statement)) else null
            }
        }

    /** A scalar such as `count(*)`. */
    fun long(sql: String, vararg args: Any?): Long? = single(sql, *args) { it.longOrNull(0) }

    fun string(sql: String, vararg args: Any?): String? = single(sql, *args) { it.stringOrNull(0) }

    /** How many rows the last DELETE/UPDATE touched. */
    fun changes(): Int = (long("SELECT changes()") ?: 0L).toInt()

    /** Run `block` in a transaction; roll back on failure and rethrow. */
    fun <T> transaction(block: () -> T): T = lock.withLock {
        // Nested calls use savepoints instead of a new transaction.
        val savepoint = "s$depth"
        // The savepoint name is fixed before depth grows. The outermost call gets s0, which is
        // never used because it issues BEGIN, and the first nested call gets s1. If this statement
        // throws, depth is left unchanged.
        executeScript(if (depth == 0) "BEGIN IMMEDIATE" else "SAVEPOINT $savepoint")
        depth++
        val result = try {
            block()
        } catch (e: Throwable) {
            // Decrement first so undo sees the depth this call started at. At 0 it rolls back the
            // whole transaction, otherwise only this savepoint.
            depth--
            undo(savepoint)
            throw e
        }
        // Same ordering on success. At depth 0 this commits, otherwise it releases only this
        // call's savepoint.
        depth--
        try {
            executeScript(if (depth == 0) "COMMIT" else "RELEASE $savepoint")
        } catch (e: Throwable) {
            // The commit itself can fail; undo the transaction and surface the cause.
            undo(savepoint)
            throw e
        }
        result
    }

    /**
     * Reads depth, so callers must already have restored it to the level the savepoint was opened
     * at.
     */
    private fun undo(savepoint: String) {
        try {
            // ROLLBACK TO leaves the savepoint open, hence the RELEASE. The script splitter runs
            // them as two statements.
            executeScript(
                if (depth == 0) "ROLLBACK" else "ROLLBACK TO $savepoint; RELEASE $savepoint",
            )
        } catch (_: Throwable) {
            // Best effort. A failed rollback must not mask the error that caused it.
        }
    }

    /**
     * Takes the lock, so a call from another thread waits until any running transaction ends.
     */
    val inTransaction: Boolean get() = lock.withLock { depth > 0 }

    /**
     * Repeated calls close the connection only once. Afterwards prepare and executeScript fail
     * their closed check.
     */
    override fun close() = lock.withLock {
        if (!closed) connection.close()
        closed = true
    }

    /**
     * Does not lock itself; every caller already holds the lock. The caller owns the returned
     * statement and must close it. On a bind failure it is closed here.
     */
    private fun prepare(sql: String, args: Array<out Any?>): SQLiteStatement {
        check(!closed) { "the database is closed" }
        val statement = try {
            connection.prepare(sql)
        } catch (e: Exception) {
            // Name the SQL in the message.
            throw DatabaseException("${e.message} in: ${sql.take(200)}", e)
        }
        try {
            args.forEachIndexed { index, value ->
                val i = index + 1                  // bind parameters are 1-indexed
                // Int and Float are widened, and Boolean is stored as 1 or 0. Any other type
                // throws, and the statement is closed below.
                when (value) {
                    null -> statement.bindNull(i)
                    is String -> statement.bindText(i, value)
                    is Int -> statement.bindLong(i, value.toLong())
                    is Long -> statement.bindLong(i, value)
                    is Double -> statement.bindDouble(i, value)
                    is Float -> statement.bindDouble(i, value.toDouble())
                    is Boolean -> statement.bindLong(i, if (value) 1L else 0L)
                    is ByteArray -> statement.bindBlob(i, value)
                    else -> throw IllegalArgumentException(
                        "cannot bind ${value::class.simpleName} to a statement",
                    )
                }
            }
            // Wraps the statement so that errors while stepping also name the SQL.
            return object : SQLiteStatement by statement {
                /**
                 * Only step is overridden. Every other call, close included, goes straight to the
                 * wrapped statement.
                 */
                override fun step(): Boolean = try {
                    statement.step()
                } catch (e: Exception) {
                    throw DatabaseException("${e.message} in: ${sql.take(200)}", e)
                }
            }
        } catch (e: Throwable) {
            statement.close()
            throw e
        }
    }

    companion object {
        private val driver = BundledSQLiteDriver()

        /** Open a vault file. */
        fun open(path: String, readOnly: Boolean = false): Database {
            // SQLite open flags: READONLY (0x1), or READWRITE (0x2) | CREATE (0x4)
            val flags = if (readOnly) {
                0x1
            } else {
                0x2 or 0x4
            }
            // FULLMUTEX (0x10000)
            val connection = driver
                .open(path, flags or 0x10000)
            return Database(connection)
        }

        /** In memory, for tests. */
        fun inMemory(): Database = open(":memory:")
    }
}
