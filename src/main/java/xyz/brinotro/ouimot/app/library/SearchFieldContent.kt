/*
 * The caller holds the query and focus and receives edits through onChange, while this code only
 * chooses what to draw. Clearing sends an empty string up, and once it comes back as query the
 * clear button hides and the hint returns.
 */
package xyz.brinotro.ouimot.app.library

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.Palette
import xyz.brinotro.ouimot.app.ui.Symbol
import xyz.brinotro.ouimot.app.ui.Txt

// Inner content of the library's search field: a row with a search icon,
// a query area that shows a hint while empty, and a clear button once a
// query has been typed.
@Composable
internal fun SearchFieldContent(
    focused: Boolean,
    palette: Palette,
    query: String,
    onChange: (String) -> Unit,
    hint: String,
    content: @Composable () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxSize().padding(start = 12.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When unfocused, the icon uses the label color at 85% alpha, and focus makes it fully
        // opaque.
        Symbol(
            "search",
            22.sp,
            if (focused) palette.label else palette.label.copy(alpha = 0.85f),
            false,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.width(7.dp))
        // Weight 1 takes the width left after the icon, the 7dp gap and, when shown, the 32dp
        // clear button.
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // The hint is drawn before content, so content sits over it.
            if (query.isEmpty()) Txt(hint, IosTextStyle.body, palette.secondary, maxLines = 1)
            content()
        }
        if (query.isNotEmpty()) {
            // The source is remembered inside the condition, so a new one is made each time the
            // button reappears.
            val source = remember { MutableInteractionSource() }
            // A null indication means taps show no ripple.
            Box(
                Modifier.size(32.dp)
                    .clickable(source, null) { onChange("") }
                    .semantics { contentDescription = "清除" },
                contentAlignment = Alignment.Center,
            ) {
                // This scales the secondary color's own alpha, so 0.6 becomes 0.48.
                Symbol("cancel", 20.sp, palette.secondary.copy(alpha = palette.secondary.alpha * 0.8f))
            }
        }
    }
}
