package xyz.brinotro.ouimot.db

/** A SQL statement failed. The message carries the SQL fragment, not just the code. */
class DatabaseException(message: String, cause: Throwable? = null) : Exception(message, cause)
