package xyz.brinotro.ouimot.app.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import xyz.brinotro.ouimot.app.ui.Chevron
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Txt

/** Whether the settings rows below this point in composition are enabled; an
 * enabled `ButtonRow` still renders disabled when this is false. */
val LocalRowsEnabled: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }

// Tappable settings row: a body-styled title followed by a forward chevron.
@Composable
fun TextNavRow(
    title: String,
    separator: Dp? = null,
    onClick: () -> Unit
) {
    ListRow(separator = separator, onClick = onClick) {
        Txt(
            title,
            style = IosTextStyle.body, color = LocalPalette.current.label,
            modifier = Modifier.weight(1f)
        )
        Chevron()
    }
}

// Settings row showing an icon tile with a title and a single-line value on the trailing side.
@Composable
fun ValueRow(
    title: String,
    systemImage: String,
    color: Color,
    value: String,
    separator: Dp? = null,
    valueColor: Color = LocalPalette.current.secondary
) {
    ListRow(separator = separator) {
        TileTitle(
            title, systemImage, color,
            modifier = Modifier.weight(1f)
        )
        // The weighted title is measured after the value, so a long value narrows the title rather
        // than itself.
        Spacer(Modifier.width(Space.xs))
        Txt(value, style = IosTextStyle.body, color = valueColor,
            maxLines = 1)
    }
}

/** Non-navigating settings row announced as a button: disabled rows render
 * tertiary, destructive rows render the system red, others the accent colour. */
@Composable
fun ButtonRow(
    title: String,
    destructive: Boolean = false,
    enabled: Boolean = true,
    systemImage: String? = null,
    tileColor: Color = Color.Unspecified,
    separator: Dp? = null,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val palette = LocalPalette.current
    // The row looks disabled if either its own flag or the surrounding LocalRowsEnabled is false.
    val effectiveEnabled = enabled && LocalRowsEnabled.current
    // Order matters: a disabled row is tertiary even when destructive, so the disabled check must
    // stay first.
    val rowColor = when {
        !effectiveEnabled -> palette.tertiary
        destructive -> palette.system.red
        else -> palette.accent
    }
    ListRow(
        modifier = modifier
            .semantics { role = Role.Button },
        separator = separator,
        onClick = onClick,
        enabled = enabled
    ) {
        // With an icon, rowColor goes to the tile's subtitleColor; without one, it colours the
        // plain title.
        if (systemImage != null) {
            TileTitle(
                title, systemImage, tileColor,
                // Dim the icon tile and label together while the row is disabled.
                modifier = Modifier
                    .weight(1f)
                    .alpha(if (effectiveEnabled) 1f else 0.5f),
                subtitleColor = rowColor
            )
        } else {
            Txt(
                title,
                style = IosTextStyle.body, color = rowColor,
                modifier = Modifier.weight(1f)
            )
        }
    }
}

/**
 * Settings row with an icon tile and title, and a trailing switch that reports each change through
 * onChange.
 */
@Composable
fun ToggleRow(
    title: String,
    systemImage: String,
    color: Color,
    checked: Boolean,
    separator: Dp? = null,
    onChange: (Boolean) -> Unit
) {
    // Merging descendants makes the title and switch one accessibility node, so the switch is
    // announced with its label.
    ListRow(modifier = Modifier.semantics(mergeDescendants = true) {}, separator = separator) {
        TileTitle(
            title, systemImage, color,
            modifier = Modifier.weight(1f)
        )
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
