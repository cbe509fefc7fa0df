package xyz.brinotro.ouimot.app.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import xyz.brinotro.ouimot.app.library.listMargin
import xyz.brinotro.ouimot.app.ui.Corner
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.Txt

/** Vertical spacing between the parts of a section. */
private val HeaderTop = 8.3.dp
private val HeaderToCard = 10.25.dp
private val HeaderToFooter = 4.0.dp
private val CardToFooter = 8.6.dp
private val FooterBottom = 8.6.dp
private val CardTop = 14.7.dp
private val CardBottom = 20.3.dp
private val FirstCardTop = 7.2.dp
private val FirstHeaderTop = 18.6.dp

/**
 * A grouped Settings section: optional header, rounded [content] block, then
 * an optional footer.
 * [first] adds the extra top gap for the first section of a list.
 */
@Composable
fun ListSection(
    header: String? = null,
    footer: String? = null,
    first: Boolean = false,
    modifier: Modifier = Modifier,
    card: Boolean = true,
    footerContent: (@Composable () -> Unit)? = null,
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    val p = LocalPalette.current
    val inset = listMargin()
    Column(modifier = modifier.fillMaxWidth().padding(horizontal = inset)) {
        if (header != null) {
            Spacer(Modifier.height(if (first) FirstHeaderTop else HeaderTop))
            // Marked as a heading so accessibility services can jump between sections.
            Txt(
                header,
                IosTextStyle.body,
                p.secondary,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .padding(horizontal = inset)
                    .semantics(mergeDescendants = false) { heading() },
            )
            // A header without content uses the smaller HeaderToFooter gap.
            Spacer(Modifier.height(if (content != null) HeaderToCard else HeaderToFooter))
        } else {
            Spacer(Modifier.height(if (first) FirstCardTop else CardTop))
        }
        // With card false the content gets neither rounded clipping nor the surface background.
        if (content != null && !card) {
            Column(modifier = Modifier.fillMaxWidth()) {
                content()
            }
        } else if (content != null) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(Corner.group))
                    .background(p.surface),
            ) {
                content()
            }
        }
        if (footer != null || footerContent != null) {
            // With no content, the gap after the header is the only spacing before the footer.
            Spacer(Modifier.height(if (content != null) CardToFooter else 0.dp))
            // Header and footer get a second inset on top of the column's, so their text sits two
            // margins in from the edge while the card sits at one.
            Box(Modifier.padding(horizontal = inset)) {
                // The guard above means footer is non-null whenever footerContent is null, so this
                // assertion cannot throw; footerContent wins when both are given.
                if (footerContent != null) footerContent() else ListFooter(footer!!)
            }
            Spacer(Modifier.height(FooterBottom))
        } else {
            // A section without a footer ends with CardBottom rather than FooterBottom.
            Spacer(Modifier.height(CardBottom))
        }
    }
}
