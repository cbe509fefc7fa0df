/*
 * Draws one row of a pack's word list, chosen by lazy-list index, as a slice of a shared rounded
 * card. The row's position decides its corner rounding, its top gap and its trailing divider, so
 * consecutive rows join into one block. Tapping a row hands the word to the navigator.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import xyz.brinotro.ouimot.app.ui.Chevron
import xyz.brinotro.ouimot.app.ui.Corner
import xyz.brinotro.ouimot.app.ui.Navigator
import xyz.brinotro.ouimot.app.ui.Palette
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.rowButton
import xyz.brinotro.ouimot.content.Word

/**
 * One word row within a pack's grouped card: the word, its status and a chevron. The first and last
 * rows round the card's corners, and every row but the last ends with a divider.
 */
class PackViewItem(
    private val items: List<Word>,
    private val current: PackPage,
    private val margin: Dp,
    private val palette: Palette,
    private val navigator: Navigator,
) {
@Composable
operator fun invoke(serviceScope: LazyItemScope, serviceIndex: Int) {
    // The index must be within items, or the list lookup throws.
    val word = items[serviceIndex]
    val isFirst = serviceIndex == 0
    // Last is judged against current.words; with three words, index 2 is last, and a single-word
    // pack is both first and last, so all four corners round.
    val isLast = serviceIndex == current.words.lastIndex
    val shape = RoundedCornerShape(
        topStart = if (isFirst) Corner.group else 0.dp,
        topEnd = if (isFirst) Corner.group else 0.dp,
        bottomEnd = if (isLast) Corner.group else 0.dp,
        bottomStart = if (isLast) Corner.group else 0.dp,
    )
    // Padding comes before clip, so the margins and the 26dp gap sit outside the rounded
    // background; only the first row gets that gap.
    val cardModifier = Modifier
        .padding(horizontal = margin)
        .padding(top = if (isFirst) 26.dp else 0.dp)
        .clip(shape)
        .background(palette.surface)
    Column(cardModifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Keyed on navigator and word, so recomposition reuses the same click handler until either
        // one changes.
        val onClick = remember(navigator, word) { WordOpener(navigator, word) }
        val rowModifier = Modifier.fillMaxWidth().rowButton(onClick = onClick)
            .padding(horizontal = margin, vertical = 14.dp)
        Row(rowModifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            WordRow(word, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(Space.xs))
            // The Map lookup by word id yields null when the states hold no entry for this word.
            WordStatus(current.states[word.id], current.today)
            Spacer(Modifier.width(Space.s))
            Chevron()
        }
        // The last row skips the divider, so nothing is drawn along the card's rounded bottom
        // edge.
        if (!isLast) SectionDivider(inset = margin)
    }
}
}
