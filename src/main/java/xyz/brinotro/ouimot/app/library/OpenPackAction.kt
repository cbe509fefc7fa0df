/*
 * No-argument action that navigates, through navigator.pushOnce, to the route built from the
 * pack's slug.
 */
package xyz.brinotro.ouimot.app.library

import xyz.brinotro.ouimot.app.ui.Navigator
import xyz.brinotro.ouimot.content.Pack

class OpenPackAction(
    private val navigator: Navigator,
    private val pack: Pack,
) : () -> Unit {
    override fun invoke() {
        navigator.pushOnce(PackRoute(pack.slug))
    }
}
