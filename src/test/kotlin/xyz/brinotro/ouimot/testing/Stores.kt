package xyz.brinotro.ouimot.testing

import org.robolectric.RuntimeEnvironment
import xyz.brinotro.ouimot.app.platform.ContentPack
import xyz.brinotro.ouimot.content.ContentStore
import xyz.brinotro.ouimot.rules.RulesEngine
import xyz.brinotro.ouimot.store.UserStore

/** The bundled content pack as the app installs it, the rules engine and a fresh in-memory user store: use inside a Robolectric test. */
class Stores : AutoCloseable {
    val rules = RulesEngine.bundled()
    val content = ContentStore(ContentPack.install(RuntimeEnvironment.getApplication()))
    val store = UserStore(null, rules, { content.contentVersion })

    override fun close() {
        store.close(); content.close(); rules.close()
    }
}
