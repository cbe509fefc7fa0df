/*
 * Grid item content that shows the Pack at index as a PackCard, made a card button that pushes the
 * pack's slug route.
 */
package xyz.brinotro.ouimot.app.library

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import xyz.brinotro.ouimot.app.ui.Navigator
import xyz.brinotro.ouimot.app.ui.cardButton
import xyz.brinotro.ouimot.content.Pack

class ShelfPackItem(
    private val items: List<Any?>,
    private val navigator: Navigator,
) {
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        // Entries reached here must be Pack instances; any other type makes this cast throw.
        val pack = items[index] as Pack
        PackCard(pack, Modifier.cardButton { navigator.pushOnce(PackRoute(pack.slug)) })
    }
}
