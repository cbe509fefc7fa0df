package xyz.brinotro.ouimot.store

/** A held row: its kind, key, optional value and revision. */
internal class Held(val kind: String, val key: String, val value: String?, val rev: Long)
