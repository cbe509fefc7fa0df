/*
 * Renders one row of the search results: it looks up the word at the given index and draws it on
 * the palette's surface colour as a full-width clickable row, with a chevron after it and a
 * section divider below. The click handler is a SearchResultOpenAction built from the keyboard
 * controller, focus manager, navigator and word.
 */
package xyz.brinotro.ouimot.app.library

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import xyz.brinotro.ouimot.app.ui.Chevron
import xyz.brinotro.ouimot.app.ui.Navigator
import xyz.brinotro.ouimot.app.ui.Palette
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.rowButton
import xyz.brinotro.ouimot.content.Word

class LibraryViewSearchResultsItemContent(
    private val items: List<Word>,
    private val palette: Palette,
    private val keyboard: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val navigator: Navigator,
    private val margin: Dp,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie in 0 until items.size or this lookup throws, so items must be the same
        // list the lazy list was sized from.
        val word = items[index]
        Column(
            modifier = Modifier.background(palette.surface),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Modifier.fillMaxWidth().rowButton(
                onClick = remember(keyboard, focusManager, navigator, word) {
                    SearchResultOpenAction(
                        keyboard = keyboard,
                        focusManager = focusManager,
                        navigator = navigator,
                        word = word,
                    )
                },
            ).padding(horizontal = margin, vertical = 14.dp)
                .run {
                    // run makes the finished modifier chain this, so the Row gets the click
                    // handling and padding.
                    Row(
                        modifier = this,
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        WordRow(
                            word = word,
                            modifier = Modifier.weight(1f),
                        )
                        Spacer(Modifier.width(Space.s))
                        Chevron()
                    }
                }
            SectionDivider(margin)
        }
    }
}
