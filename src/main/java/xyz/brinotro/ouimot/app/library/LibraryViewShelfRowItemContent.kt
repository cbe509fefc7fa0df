/*
 * Renders one pack card in a shelf row at a fixed width, looking the pack up by index; the card's
 * click pushes that pack's route through the navigator.
 */
package xyz.brinotro.ouimot.app.library

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import xyz.brinotro.ouimot.app.ui.Navigator
import xyz.brinotro.ouimot.app.ui.cardButton
import xyz.brinotro.ouimot.content.Pack

class LibraryViewShelfRowItemContent(
    private val items: List<Pack>,
    private val width: Dp,
    private val navigator: Navigator,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val pack = items[index]
        PackCard(
            modifier = Modifier.width(width).cardButton(
                onClick = remember(navigator, pack) {
                    LibraryViewShelfRowPackAction(navigator, pack)
                },
            ),
            pack = pack,
        )
    }
}
