/*
 * Click action that opens a pack by calling pushOnce with a PackRoute built from its slug.
 */
package xyz.brinotro.ouimot.app.library

import xyz.brinotro.ouimot.app.ui.Navigator
import xyz.brinotro.ouimot.content.Pack

internal class LibraryViewShelfRowPackAction(
    private val navigator: Navigator,
    private val pack: Pack,
) : () -> Unit {

    override fun invoke() {
        navigator.pushOnce(PackRoute(pack.slug))
    }
}
