package xyz.brinotro.ouimot.app.session

import java.time.Instant

/** Clock for opening a session: `Instant::now`. */
internal object CurrentInstantA : () -> Instant {
    /**
     * Reads the system clock on each call, so every open gets a fresh instant.
     */
    override fun invoke(): Instant = Instant.now()
}
