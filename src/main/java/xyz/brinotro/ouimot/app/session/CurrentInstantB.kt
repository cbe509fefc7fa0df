package xyz.brinotro.ouimot.app.session

import java.time.Instant

/** Clock for opening a session: `Instant::now`. */
internal object CurrentInstantB : () -> Instant {
    override fun invoke(): Instant = Instant.now()
}
