/*
 * Opening a search result hides the soft keyboard, clears focus, and then pushes the route built
 * from the word's id through navigator.pushOnce.
 */
package xyz.brinotro.ouimot.app.library

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import xyz.brinotro.ouimot.app.ui.Navigator
import xyz.brinotro.ouimot.content.Word

class SearchResultOpenAction(
    private val keyboard: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val navigator: Navigator,
    private val word: Word,
) : () -> Unit {
    override fun invoke() {
        // The keyboard controller may be null, and then hiding is skipped.
        keyboard?.hide()
        focusManager.clearFocus()
        navigator.pushOnce(WordRoute(word.id))
    }
}
