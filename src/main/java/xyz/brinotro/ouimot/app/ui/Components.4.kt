package xyz.brinotro.ouimot.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LargeTitle(title: String, subtitle: String? = null, modifier: Modifier = Modifier) {
    val p = LocalPalette.current
    // The heading semantics sit on the Column, so the title and the optional subtitle form a
    // single heading node.
    Column(
        modifier = modifier
            .padding(horizontal = Space.page + 2.dp, vertical = 0.dp)
            .semantics { heading() },
    ) {
        Txt(title, size = 34.sp, color = p.label, weight = FontWeight.Bold)
        // A null subtitle drops both the text and its 2dp spacer.
        if (subtitle != null) {
            Spacer(Modifier.height(2.dp))
            Txt(subtitle, size = 14.sp, color = p.secondary, weight = FontWeight.Medium)
        }
    }
}

@Composable
internal fun RoundButton(
    symbol: String,
    modifier: Modifier = Modifier,
    filled: Boolean = false,
    description: String? = null,
    onClick: () -> Unit = {},
) {
    val p = LocalPalette.current
    // The size comes first, so every later modifier works on the same fixed 44dp box. The content
    // description is added only when one is given. The background comes after the shadow, so it is
    // painted inside the circular shadow layer.
    Box(
        modifier = modifier
            .size(44.dp)
            .pressable(onClick = onClick)
            .then(if (description != null) Modifier.semantics { contentDescription = description } else Modifier)
            .shadow(
                elevation = 10.dp,
                shape = CircleShape,
                ambientColor = Color.Black.copy(alpha = 0.06f),
                spotColor = Color.Black.copy(alpha = 0.10f),
            )
            .background(p.chrome, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Symbol(symbol, size = 26.sp, color = p.label, filled = filled)
    }
}
