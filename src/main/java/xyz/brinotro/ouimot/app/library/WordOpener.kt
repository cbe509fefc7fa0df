/*
 * Zero-argument callback that pushes a route built from the word's id through the navigator's
 * pushOnce.
 */
package xyz.brinotro.ouimot.app.library

import xyz.brinotro.ouimot.app.ui.Navigator
import xyz.brinotro.ouimot.content.Word

class WordOpener(private val navigator: Navigator, private val word: Word) : () -> Unit {
    override fun invoke() = navigator.pushOnce(WordRoute(word.id))
}
