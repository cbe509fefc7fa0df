package xyz.brinotro.ouimot.store

/** An error carrying a description, which is also its message. */
class StoreError(val description: String) : Exception(description)
