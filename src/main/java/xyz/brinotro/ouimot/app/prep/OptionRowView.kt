/*
 * Draws one tappable answer option whose whole look comes from the state it is passed. The fill,
 * border colour, border width, badge colour and row opacity each animate over 200 ms when that
 * state changes. The caller owns both the state and the click handler, and nothing here changes
 * the state. A check or cross glyph appears only for the right and wrong states.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.SfSymbol
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Style
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.localPalette
import xyz.brinotro.ouimot.app.ui.pressable
import xyz.brinotro.ouimot.app.ui.symbolSize
import xyz.brinotro.ouimot.content.ExamItem

/** One answer option — letter "badge" + choice text + correct/wrong glyph. */
@Composable
fun OptionRow(option: ExamItem.Option, state: OptionRow.State, onClick: () -> Unit) {
    val p = localPalette.current
    // This tween is typed for Color, so only the three colour animations share it. The Dp and
    // Float animations build their own 200 ms tweens to keep the same timing.
    val tween = tween<Color>(200)
    // Any state other than selected, right or wrong, such as plain or dimmed, falls to the neutral
    // colour in each of these three mappings.
    val badge by animateColorAsState(
        when (state) {
            OptionRow.State.selected -> p.accentFill
            OptionRow.State.right -> p.good
            OptionRow.State.wrong -> p.bad
            else -> p.fill
        },
        tween, label = "badge",
    )
    val fill by animateColorAsState(
        when (state) {
            OptionRow.State.selected -> p.accent.copy(alpha = 0.1f)
            OptionRow.State.right -> p.good.copy(alpha = 0.1f)
            OptionRow.State.wrong -> p.bad.copy(alpha = 0.08f)
            else -> p.surface
        },
        tween, label = "background",
    )
    val stroke by animateColorAsState(
        when (state) {
            OptionRow.State.selected -> p.accent
            OptionRow.State.right -> p.good
            OptionRow.State.wrong -> p.bad
            else -> p.hairline
        },
        tween, label = "border",
    )
    // Plain and dimmed rows get a 1 dp border; selected, right and wrong rows get 2 dp.
    val strokeW by animateDpAsState(if (state == OptionRow.State.plain || state == OptionRow.State.dimmed) 1.dp else 2.dp, tween(200), label = "border width")
    // At 0.55 the whole row fades, including its badge, border and glyph, because alpha wraps
    // every later modifier.
    val dim by animateFloatAsState(if (state == OptionRow.State.dimmed) 0.55f else 1f, tween(200), label = "dimmed")
    val shape = RoundedCornerShape(Style.innerCorner)
    // Pairs the symbol name with its tint; null means no trailing glyph is drawn.
    val mark = when (state) {
        OptionRow.State.right -> "checkmark.circle.fill" to p.system.green
        OptionRow.State.wrong -> "xmark.circle.fill" to p.system.red
        else -> null
    }

    // onClick is passed to pressable for every state, dimmed included. Padding comes after
    // background and border, so the content sits inside the drawn outline.
    Row(
        Modifier
            .fillMaxWidth()
            .alpha(dim)
            .pressable(onClick = onClick)
            .semantics { stateDescription = OptionRow.accessibilityState(state) }
            .background(fill, shape)
            .border(strokeW, stroke, shape)
            .padding(horizontal = Space.m, vertical = Space.s),
        horizontalArrangement = Arrangement.spacedBy(Space.s),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(28.dp).background(badge, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The letter is secondary-coloured on the neutral badge and white on the coloured
            // ones, to keep contrast.
            Txt(
                AnnotatedString(option.id), Style.ordinal(IosTextStyle.subheadline),
                if (state == OptionRow.State.plain || state == OptionRow.State.dimmed) p.secondary else Color.White,
            )
        }
        // weight(1f) gives the text all leftover width, which keeps the glyph pinned at the
        // trailing edge.
        Txt(AnnotatedString(option.fr), Style.sentence(IosTextStyle.body), p.label, Modifier.weight(1f))
        mark?.let { (name, color) ->
            SfSymbol(name, size = symbolSize(IosTextStyle.title3), color = color, weight = FontWeight.Normal)
        }
    }
}
