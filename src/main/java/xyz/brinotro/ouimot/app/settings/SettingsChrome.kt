/*
 * Builds the shared chrome for settings-style screens in Compose: a scrolling page shell, grouped
 * sections, a family of list rows, an inline text field, a segmented picker, and a date capsule
 * with its calendar popover. ListPage provides LocalRowsEnabled. Rows that pass an onClick to
 * ListRow, and the FieldRow text field, read it, so setting working on the page disables them
 * together. Sections wrap rows in a rounded card and own the vertical gaps between header, card
 * and footer. Rows own their own minimum height, padding and bottom separator. All of these
 * measurements come from the fixed dp constants at the top of the file.
 */
package xyz.brinotro.ouimot.app.settings

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DatePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Switch
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import xyz.brinotro.ouimot.app.library.BarHeight
import xyz.brinotro.ouimot.app.library.BarTitle
import xyz.brinotro.ouimot.app.library.PageTitle
import xyz.brinotro.ouimot.app.library.PushedBar
import xyz.brinotro.ouimot.app.library.listMargin
import xyz.brinotro.ouimot.app.ui.Anchor
import xyz.brinotro.ouimot.app.ui.Chevron
import xyz.brinotro.ouimot.app.ui.Corner
import xyz.brinotro.ouimot.app.ui.IosSwitch
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalFonts
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.Popover
import xyz.brinotro.ouimot.app.ui.ProgressView
import xyz.brinotro.ouimot.app.ui.SfSymbol
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Style
import xyz.brinotro.ouimot.app.ui.SymbolTile
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.anchor
import xyz.brinotro.ouimot.app.ui.paper
import xyz.brinotro.ouimot.app.ui.symbolSize
import xyz.brinotro.ouimot.app.ui.tabBarClearance
import xyz.brinotro.ouimot.app.ui.textStyle

/**
 * Minimum height of a standard single-line row, also used by FieldRow and OutboundRow. Rows that
 * show a detail line under the title switch to DetailRowPitch.
 */
val RowPitch = 52.4.dp
val DetailRowPitch = 72.dp

private val RowPadding = 11.dp       // vertical rhythm for standard rows
val TallRowPadding = 13.75.dp
internal val TileGap = 14.dp
private val LargeTitleTop = 8.dp
private val InlineTop = 2.dp
/**
 * Gaps used by ListSection. A section ends CardBottom below its card, or FooterBottom below its
 * footer when it has one. After a header, the gap is HeaderToCard when a card follows and
 * HeaderToFooter when none does.
 */
private val CardBottom = 20.3.dp
private val CardTop = 14.7.dp
private val HeaderTop = 8.3.dp
private val HeaderToCard = 10.25.dp
private val HeaderToFooter = 4.dp
private val CardToFooter = 8.6.dp
private val FooterBottom = 8.6.dp
/**
 * Larger top gaps, used only when ListSection is marked first. Which one applies depends on
 * whether a header or the card comes first.
 */
private val FirstCardTop = 7.2.dp
private val FirstHeaderTop = 18.6.dp

/**
 * Tells rows whether they are rendered as enabled. Defaults to `true`.
 */
val LocalRowsEnabled: ProvidableCompositionLocal<Boolean> =
    compositionLocalOf { true }

/**
 * 설정·상세 계열 페이지의 공통 껍질. 종이 바탕 위에 세로로 스크롤되는 목록을 얹고,
 * 스크롤 위치에 따라 위쪽 띠([PushedBar])를 드러낸다.
 *
 * - [largeTitle]이면 목록 맨 위에 페이지 제목을 큰 글머리([PageTitle])로 세운다.
 * - 큰 글머리가 스크롤로 일정 높이 이상 밀려 올라가면(또는 큰 글머리가 없으면) 위쪽 띠가
 *   제목([BarTitle])과 함께 나타난다.
 *
 * [working]이면 행들이 비활성화되고, 화면 전체가 입력을 막은 채 가운데에 진행 표시를 띄운다.
 */
@Composable
fun ListPage(
    /** 페이지 제목. 큰 글머리와 위쪽 띠에 함께 쓰인다. */
    title: String,
    /**
     * 페이지 제목을 목록 위에 큰 글머리로도 세운다. 끄면 목록이 곧바로 시작하고
     * 위쪽 띠가 처음부터 보인다.
     */
    largeTitle: Boolean = true,
    /**
     * 작업이 진행되는 동안 — 행이 비활성화되고, 화면 입력이 막히며 진행 표시가 뜬다.
     */
    working: Boolean = false,
    scroll: ScrollState = rememberScrollState(),
    /**
     * 페이지 **위**에 얹히는 층. 목록과 위쪽 띠, 진행 표시보다 나중에 그려진다.
     */
    overlay: @Composable BoxScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // The density converts the 44dp collapse threshold to pixels, because ScrollState.value is
    // counted in pixels.
    val density = LocalDensity.current
    // The insets become padding so that the list starts below the status bar and the top bar, and
    // ends above the navigation bar and the tab bar.
    val topInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // 위쪽 띠 — 큰 글머리가 없거나, 스크롤이 44dp를 넘겨 글머리가 밀려 올라갔을 때 보인다.
    val barShown by remember(largeTitle) {
        // derivedStateOf recomposes only when the threshold is crossed, not on every scrolled
        // pixel. Example: at density 3, 44dp is 132px, so the bar stays hidden up to scroll 132
        // and shows from 133. With largeTitle false it is shown from the start.
        derivedStateOf { !largeTitle || scroll.value > with(density) { 44.dp.toPx() } }
    }
    // Children stack in drawing order: the list, then the bar, then the working shield, then the
    // overlay. Later layers sit on top and receive touches first.
    Box(Modifier.fillMaxSize().paper(), contentAlignment = Alignment.TopStart) {
        // Only the list content sees rows as disabled while working. The bar and the overlay sit
        // outside this provider and keep the default of true.
        CompositionLocalProvider(LocalRowsEnabled provides !working) {
            // imePadding comes before verticalScroll so the scroll viewport shrinks above the
            // keyboard. The top padding (status bar + BarHeight + 8dp with a large title, or 2dp
            // without) sits inside the scroll, so it scrolls away with the content.
            Column(
                Modifier.fillMaxSize().imePadding().verticalScroll(scroll).padding(
                    top = topInset + BarHeight + if (largeTitle) LargeTitleTop else InlineTop,
                    bottom = bottomInset + tabBarClearance() + Space.xl,
                ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                if (largeTitle) {
                    // 큰 글머리 — 목록 여백([listMargin])에 2dp를 더한 자리에서 시작한다.
                    PageTitle(title, inset = listMargin() + 2.dp)
                }
                // Sections come right after the large title in the same column, so both scroll
                // together.
                content()
            }
        }
        // The second argument is true as soon as the list has moved at all from the top,
        // independently of barShown.
        PushedBar(barShown, scroll.value > 0) { BarTitle(title) }
        if (working) {
            // 작업 중에는 아래 층으로 가는 입력을 모두 삼킨다.
            val none = remember { MutableInteractionSource() }
            // A clickable with a private interaction source and a null indication takes every tap,
            // shows no ripple and does nothing. fillMaxSize makes it cover the whole page, except
            // the overlay drawn after it.
            Box(
                Modifier.fillMaxSize().clickable(none, null, onClick = {}),
                contentAlignment = Alignment.Center,
            ) {
                ProgressView(size = 28.dp)
            }
        }
        // The overlay is drawn last, so it stays usable even while the working shield blocks the
        // layers beneath.
        overlay()
    }
}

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
    // The margin insets the whole section, card included, from the screen edges. The header and
    // footer get the margin a second time, which lines their text up with row content that ListRow
    // indents by listMargin.
    Column(modifier = modifier.fillMaxWidth().padding(horizontal = inset)) {
        // With a header, the gap above it is 18.6dp for the first section or 8.3dp otherwise. It
        // is followed by 10.25dp down to the card, or 4dp when there is no content, so a footer
        // sits close under the header.
        if (header != null) {
            Spacer(Modifier.height(if (first) FirstHeaderTop else HeaderTop))
            Txt(
                header,
                IosTextStyle.body,
                p.secondary,
                weight = FontWeight.SemiBold,
                modifier = Modifier
                    .padding(horizontal = inset)
                    .semantics(mergeDescendants = false) { heading() },
            )
            Spacer(Modifier.height(if (content != null) HeaderToCard else HeaderToFooter))
        } else {
            // Without a header, the card starts 7.2dp below the top for a first section, or 14.7dp
            // otherwise.
            Spacer(Modifier.height(if (first) FirstCardTop else CardTop))
        }
        // With card false the rows are laid out directly on the page background: no clip and no
        // surface colour.
        if (content != null && !card) {
            Column(modifier = Modifier.fillMaxWidth()) {
                content()
            }
        } else if (content != null) {
            // clip comes before background so the surface fill takes the rounded Corner.group
            // shape. Row ripples are also clipped to that shape.
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(Corner.group))
                    .background(p.surface),
            ) {
                content()
            }
        }
        // footerContent wins when both it and footer are given. The !! runs only when
        // footerContent is null, and this condition then guarantees that footer is non-null.
        if (footer != null || footerContent != null) {
            // With no card above, the footer follows the header gap directly, so no extra space is
            // added.
            Spacer(Modifier.height(if (content != null) CardToFooter else 0.dp))
            Box(Modifier.padding(horizontal = inset)) {
                if (footerContent != null) footerContent() else ListFooter(footer!!)
            }
            // A section with a footer ends 8.6dp below the footer. One without ends 20.3dp below
            // its card. Either gap sets the distance to the next section.
            Spacer(Modifier.height(FooterBottom))
        } else {
            Spacer(Modifier.height(CardBottom))
        }
    }
}

/**
 * Lays out a symbol tile, a 14dp gap and the title in a row. With a detail, a footnote line in the
 * secondary colour sits 2dp under the title. Callers pass weight(1f) as the modifier so that
 * trailing content keeps its natural width.
 */
@Composable
fun TileTitle(title: String, symbol: String, tint: Color, modifier: Modifier = Modifier, detail: String? = null, titleColor: Color = LocalPalette.current.label) {
    val palette = LocalPalette.current
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        SymbolTile(symbol, tint)
        Spacer(Modifier.width(TileGap))
        Column {
            Txt(title, IosTextStyle.body, color = titleColor)
            detail?.let { Spacer(Modifier.height(2.dp)); Txt(it, IosTextStyle.footnote, color = palette.secondary) }
        }
    }
}

@Composable
fun NavRow(title: String, symbol: String, tint: Color, value: String? = null, detail: String? = null, dividerLeading: Dp? = null, onClick: () -> Unit) {
    val palette = LocalPalette.current
    // Height grows with the detail line. Without one: 11dp padding and a 52.4dp minimum. With one:
    // 13dp padding and a 72dp minimum. dividerLeading becomes the separator start.
    ListRow(separator = dividerLeading, vPad = if (detail == null) RowPadding else 13.dp, minHeight = if (detail == null) RowPitch else DetailRowPitch, onClick = onClick) {
        TileTitle(title, symbol, tint, Modifier.weight(1f), detail = detail)
        // An optional value sits in the secondary colour on a single line, 6dp before the chevron.
        value?.let {
            Txt(it, IosTextStyle.body, color = palette.secondary, maxLines = 1)
            Spacer(Modifier.width(6.dp))
        }
        Chevron()
    }
}

// Tappable settings row: a body-styled title followed by a forward chevron.
@Composable
fun TextNavRow(
    title: String,
    separator: Dp? = null,
    onClick: () -> Unit
) {
    // weight(1f) on the title pushes the chevron to the trailing edge whatever the title's length.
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
    label: String,
    symbol: String,
    color: Color,
    value: String,
    size: Dp? = null,
    valueColor: Color = LocalPalette.current.secondary
) {
    // size is passed as the separator start, not as a size for the row's contents. With no
    // onClick, the row is not tappable.
    ListRow(separator = size) {
        TileTitle(
            label, symbol, color,
            modifier = Modifier.weight(1f)
        )
        Spacer(Modifier.width(Space.xs))
        // The value stays on one line, Space.xs after the title, which takes the remaining width.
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
    action: () -> Unit
) {
    val palette = LocalPalette.current
    // Both the row's own flag and the page state must be true for the row to look enabled. ListRow
    // repeats the same combination for the click itself.
    val effectiveEnabled = enabled && LocalRowsEnabled.current
    // The order of cases matters: a disabled destructive row shows tertiary, not red.
    val rowColor = when {
        !effectiveEnabled -> palette.tertiary
        destructive -> palette.system.red
        else -> palette.accent
    }
    // Role.Button is set on the caller's modifier before ListRow adds its clickable and padding.
    ListRow(
        modifier = modifier
            .semantics { role = Role.Button },
        separator = separator,
        onClick = action,
        enabled = enabled
    ) {
        // With a symbol, the row reuses TileTitle and colours its title with rowColor. Without
        // one, only the coloured text is shown.
        if (systemImage != null) {
            TileTitle(
                title, systemImage, tileColor,
                // Dim the icon tile and label together while the row is disabled.
                modifier = Modifier
                    .weight(1f)
                    .alpha(if (effectiveEnabled) 1f else 0.5f),
                titleColor = rowColor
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

@Composable
fun ToggleRow(
    title: String,
    symbol: String,
    tint: Color,
    isOn: Boolean,
    separator: Dp? = null,
    onChange: (Boolean) -> Unit
) {
    // mergeDescendants lets accessibility read the title and the switch as one element. The row
    // itself has no onClick, so only the switch toggles, and the switch does not read
    // LocalRowsEnabled.
    ListRow(modifier = Modifier.semantics(mergeDescendants = true) {}, separator = separator) {
        TileTitle(
            title, symbol, tint,
            modifier = Modifier.weight(1f)
        )
        Switch(checked = isOn, onCheckedChange = onChange)
    }
}

@Composable
fun ChoiceRow(
    title: String,
    systemImage: String,
    color: Color,
    detail: String,
    chosen: Boolean,
    separator: Dp? = null,
    onClick: () -> Unit,
) {
    // Remembered per value of chosen, so the semantics lambda stays stable and marks the row as
    // selected for accessibility exactly when chosen is true.
    val choiceRowSemantics = remember(chosen) {
        { semantics: SemanticsPropertyReceiver -> semantics.selected = chosen }
    }
    // The positional arguments map to modifier, separator, minHeight (72dp) and vPad (13dp),
    // followed by onClick.
    ListRow(Modifier.semantics(properties = choiceRowSemantics), separator, DetailRowPitch, 13.dp, onClick) {
        TileTitle(title, systemImage, color, Modifier.weight(1f).padding(vertical = 2.dp), detail)
        // Only the chosen row shows the accent checkmark. Other rows leave the trailing side
        // empty.
        if (chosen) SfSymbol("checkmark", 24.sp, LocalPalette.current.accent, weight = FontWeight.SemiBold)
    }
}

@Composable
fun LabelRow(text: String, systemImage: String, color: Color, style: IosTextStyle =
     IosTextStyle.body, separator: Dp? = null) {
    // A non-tappable row. The symbol is sized by symbolSize for the same style as the text, so
    // footnote text gets a footnote-sized symbol. The row is merged into one element for
    // accessibility.
    ListRow(Modifier.semantics(mergeDescendants = true) {}, separator = separator) {
        SfSymbol(systemImage, symbolSize(style), color, weight = FontWeight.Medium)
        Spacer(Modifier.width(Space.xs + 2.dp))
        Txt(text, style, color, modifier = Modifier.weight(1f))
    }
}

@Composable
private fun RowScope.ToggleRowContent(title: String, systemImage: String, color: Color, checked: Boolean, onChange: (Boolean) -> Unit) {
    TileTitle(title, systemImage, color, Modifier.weight(1f))
    Spacer(Modifier.width(Space.xs))
    // Only forward real changes of the checked state.
    val changeChecked = remember(checked, onChange) { { next: Boolean -> if (next != checked) onChange(next) } }
    IosSwitch(checked, changeChecked)
}

@Composable
fun ProblemSection(problem: String) {
    // Wraps a single footnote label, with an exclamation-circle symbol in the secondary colour, in
    // a card section with no header or footer.
    ListSection {
        LabelRow(problem, "exclamationmark.circle", LocalPalette.current.secondary, style = IosTextStyle.footnote)
    }
}

/**
 * Tappable row that opens [url] through the platform URI handler: the caller's
 * content on the left, then a spacer and a tinted SF Symbol
 * (`arrow.up.forward`, footnote, semibold, `tertiary`). A failure to open the
 * URL is ignored.
 */
@Composable
internal fun OutboundRow(
    url: String,
    separator: Dp? = null,
    pitch: Dp = RowPitch,
    content: @Composable RowScope.() -> Unit,
) {
    val handler = LocalUriHandler.current
    // runCatching swallows any exception openUri throws. Remembering on handler and url keeps the
    // click lambda stable across recompositions.
    val onClick: () -> Unit = remember(handler, url) { { runCatching { handler.openUri(url) } } }
    ListRow(onClick = onClick, separator = separator, minHeight = pitch) {
        // The caller's content gets weight(1f), so the trailing arrow always stays at the end of
        // the row.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
        Spacer(Modifier.width(Space.s))
        val palette = LocalPalette.current
        SfSymbol(
            name = "arrow.up.forward",
            size = symbolSize(IosTextStyle.footnote),
            color = palette.tertiary,
            weight = FontWeight.SemiBold,
        )
    }
}

// ── FieldRow: BasicTextField nested in a row, IME name/type ───────────────────

/**
 * The inline editable row: the shared [IosTextStyle] type, a minimum row
 * height, the optional inset separator, and the accent caret.
 */
@Composable
internal fun FieldRow(
    value: String,
    onValue: (String) -> Unit,
    label: String,
    kind: FieldKind,
    separator: Dp? = null,
    focus: FocusRequester? = null,
    action: ImeAction = ImeAction.Done,
    onSubmit: () -> Unit = {},
) {
    val c = LocalPalette.current
    val inset = listMargin()
    // Code fields use title3 with monospaced digits, so digits keep equal widths. Every other kind
    // uses body, and the placeholder below picks the matching style.
    val textStyle = when (kind) {
        FieldKind.Code -> textStyle(
            IosTextStyle.title3.size, c.label, FontWeight.Normal, LocalFonts.current.text,
            lineHeight = IosTextStyle.title3.lineHeight, monospacedDigits = true,
        )
        else -> textStyle(
            IosTextStyle.body.size, c.label, FontWeight.Normal, LocalFonts.current.text,
            lineHeight = IosTextStyle.body.lineHeight,
        )
    }
    // Email, Password and NewPassword turn autocorrect off. Code only sets the NumberPassword
    // keyboard type. Every kind passes action as the IME action.
    val keyboardOptions = when (kind) {
        FieldKind.Email -> KeyboardOptions(
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Email, imeAction = action,
        )
        FieldKind.Password -> KeyboardOptions(
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Password, imeAction = action,
        )
        FieldKind.NewPassword -> KeyboardOptions(
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Password, imeAction = action,
        )
        FieldKind.Code -> KeyboardOptions(
            keyboardType = KeyboardType.NumberPassword, imeAction = action,
        )
    }
    // ListPage provides this: false while the page is working.
    val rowState = LocalRowsEnabled.current
    // onAny runs onSubmit for whichever IME action key is pressed, not only Done. The field is
    // enabled purely by the page state.
    BasicTextField(
        value = value, onValueChange = onValue, enabled = rowState,
        singleLine = true, textStyle = textStyle,
        keyboardOptions = keyboardOptions,
        keyboardActions = KeyboardActions(onAny = { onSubmit() }),
        cursorBrush = SolidColor(c.accent),
        visualTransformation = if (kind == FieldKind.Password || kind == FieldKind.NewPassword) {
            // Both Password and NewPassword mask their characters. Email and Code show plain text.
            PasswordVisualTransformation()
        } else {
            VisualTransformation.None
        },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = RowPitch)
            .then(if (focus != null) Modifier.focusRequester(focus) else Modifier)
            .then(
                if (separator != null) {
                    // The line runs along y = height − 0.5px, so the 1px stroke lies on the bottom
                    // edge. It starts at separator and stops one margin short of the right edge.
                    // Example: separator 60dp at density 2 starts the line at 120px.
                    Modifier.drawBehind {
                        // Half-alpha separator along the bottom edge, inset from both sides.
                        drawLine(
                            color = c.separator.copy(alpha = c.separator.alpha * 0.5f),
                            start = Offset(separator.toPx(), size.height - 0.5f),
                            end = Offset(size.width - inset.toPx(), size.height - 0.5f),
                            strokeWidth = 1f,
                        )
                    }
                } else Modifier,
            ),
        decorationBox = { inner ->
            // Placeholder and field share the padded, start-centered box.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = inset, vertical = RowPadding),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder appears only while the value is empty, in the tertiary colour.
                // It is drawn before inner, so the caret and the text sit above it in the same
                // start-aligned box.
                if (value.isEmpty()) {
                    Txt(
                        label,
                        if (kind == FieldKind.Code) IosTextStyle.title3 else IosTextStyle.body,
                        c.tertiary,
                        maxLines = 1,
                    )
                }
                inner()
            }
        },
    )
}

// Segmented picker: one tab per option, with a sliding highlight behind the selected one.

@Composable
fun SegmentedPicker(
    options: List<String>,
    selected: Int,
    modifier: Modifier = Modifier,
    onSelect: (Int) -> Unit,
) {
    val palette = LocalPalette.current
    BoxWithConstraints(
        modifier
            .fillMaxWidth()
            .height(36.dp)
            .background(palette.fill, CircleShape)
            .padding(2.dp),
    ) {
        // The width here is measured inside the 2dp padding. Example: 300dp across 3 options gives
        // 100dp segments, so selecting index 2 targets an offset of 200dp.
        val segmentWidth = maxWidth / options.size
        // The spring moves the highlight from its old offset to the new one instead of jumping.
        val offset by androidx.compose.animation.core.animateDpAsState(
            targetValue = segmentWidth * selected,
            animationSpec = Style.Motion.spring(0.3, 0.1),
            label = "segment",
        )
        // The highlight is drawn before the Row, so it sits beneath the labels. It is white in the
        // light theme and a fixed colour in the dark one.
        Box(
            Modifier
                .offset(x = offset, y = 0.dp)
                .width(segmentWidth)
                .height(32.dp)
                .shadow(3.dp, CircleShape, ambientColor = Color.Black.copy(alpha = 0.06f), spotColor = Color.Black.copy(alpha = 0.12f))
                .background(
                    if (palette.isDark) Color(0xFF636366) else Color.White,
                    CircleShape,
                ),
        )
        Row(Modifier.fillMaxSize()) {
            // Each tab takes equal weight, matching segmentWidth, so the highlight lines up with
            // its tab. The click lambda is remembered per index and shows no ripple.
            options.forEachIndexed { i, label ->
                Box(
                    Modifier
                        .weight(1f)
                        .height(32.dp)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            role = Role.Tab,
                            onClick = remember(onSelect, i) { { onSelect(i) } },
                        )
                        .semantics {
                            // Exactly one tab is marked selected for accessibility when selected
                            // is a valid index.
                            this.selected = (i == selected)
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // A semibold label marks the selected tab visually. The others use medium
                    // weight.
                    Txt(
                        label,
                        IosTextStyle.subheadline,
                        palette.label,
                        if (i == selected) FontWeight.SemiBold else FontWeight.Medium,
                        align = TextAlign.Center,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/**
 * One row of a settings card: [content] in a row at least [minHeight] tall, inset by [indent] at
 * the start and the list margin at the end, with an optional separator starting at [separator].
 * With [onClick] the row is tappable while it and the page ([LocalRowsEnabled]) are enabled.
 */
@Composable
fun ListRow(
    modifier: Modifier = Modifier,
    separator: Dp? = null,
    minHeight: Dp = RowPitch,
    vPad: Dp = RowPadding,
    onClick: (() -> Unit)? = null,
    enabled: Boolean = true,
    indent: Dp = listMargin(),
    content: @Composable RowScope.() -> Unit,
) {
    val c = LocalPalette.current
    val inset = listMargin()
    // The row is tappable only when its own flag and the page state are both true.
    val on = enabled && LocalRowsEnabled.current
    // clickable and drawBehind come before padding, so the tap area and the separator's size cover
    // the full row, padding included. The content is inset by indent at the start and listMargin
    // at the end.
    Row(
        modifier.fillMaxWidth().heightIn(min = minHeight)
            .then(if (onClick != null) Modifier.clickable(enabled = on, onClick = onClick) else Modifier)
            .then(if (separator != null) Modifier.drawBehind {
                // The separator is drawn at half the palette's separator alpha, as a 1px line half
                // a pixel above the bottom edge, from separator to one margin short of the right
                // edge.
                drawLine(
                    c.separator.copy(alpha = c.separator.alpha * 0.5f),
                    Offset(separator.toPx(), size.height - 0.5f), Offset(size.width - inset.toPx(), size.height - 0.5f), 1f,
                )
            } else Modifier)
            .padding(start = indent, top = vPad, end = inset, bottom = vPad),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** The footnote under a section. */
@Composable
fun ListFooter(text: String) = Txt(text, IosTextStyle.footnote, LocalPalette.current.secondary)

/** Running text with Chinese line breaks kept inside short clauses ([ChineseWrap]). */
@Composable
fun Prose(
    content: String,
    font: IosTextStyle,
    color: Color,
    modifier: Modifier = Modifier,
    align: TextAlign = TextAlign.Start,
    fontWeight: FontWeight = font.weight,
    size: TextUnit = font.lineHeight,
    grow: Boolean = false,
) = Txt(
    ChineseWrap.clauses(content), font.size, color, fontWeight,
    modifier = if (grow) modifier.fillMaxWidth() else modifier, align = align, lineHeight = size,
)

/** The date of a [DateChoice] as a tappable capsule; the calendar opens from [anchor]. */
@Composable
fun DateCapsule(date: LocalDate, from: LocalDate, anchor: Anchor, onClick: () -> Unit) {
    val palette = LocalPalette.current
    // padding comes after clickable, so the whole capsule, padding included, responds to taps. The
    // date text comes from ChineseDates.date in the accent colour on a single line.
    Box(
        Modifier.anchor(anchor).background(palette.fill, CircleShape)
            .clickable(role = Role.Button, onClick = onClick).padding(horizontal = 11.dp, vertical = 6.dp),
    ) { Txt(ChineseDates.date(date), IosTextStyle.body, palette.accent, maxLines = 1) }
}

/** A calendar popover for [choice]; a picked day (not before `from`) goes to `choose`. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CalendarPopover(choice: DateChoice?, onDismiss: () -> Unit) {
    // Kept after dismissal so the popover can fade out with its content.
    val cached = remember { arrayOfNulls<DateChoice>(1) }
    // The remembered array is a plain holder, so writing to it does not trigger recomposition. It
    // keeps the last non-null choice.
    if (choice != null) cached[0] = choice
    // Nothing is composed until a choice has been shown at least once.
    val shown = cached[0] ?: return
    // visible follows the live choice while the content follows the cached one, so the calendar
    // stays visible while the popover fades out.
    Popover(visible = choice != null, anchor = shown.anchor, width = 340.dp, onDismiss = onDismiss) {
        // key resets the picker state whenever a different choice is shown.
        key(shown) {
            // Milliseconds per day, used to convert epoch days to the picker's UTC milliseconds.
            // Example: epoch day 19000 becomes 1,641,600,000,000 ms.
            val day = 86_400_000L
            val from = shown.from.toEpochDay() * day
            val state = rememberDatePickerState(
                shown.date.toEpochDay() * day,
                selectableDates = object : SelectableDates {
                    // Days whose UTC midnight is at or after from can be selected. Earlier days
                    // are greyed out.
                    override fun isSelectableDate(utcTimeMillis: Long) = utcTimeMillis >= from
                },
            )
            DatePicker(state, title = null, headline = null, showModeToggle = false)
            // The effect first runs with the initial date, which equals shown.date, so nothing
            // happens. Picking another day calls choose and then dismisses. Picking the same day
            // again leaves the popover open.
            LaunchedEffect(state.selectedDateMillis) {
                // Integer division by the day length turns the picker's milliseconds back into an
                // epoch day.
                val picked = state.selectedDateMillis?.let { LocalDate.ofEpochDay(it / day) }
                if (picked != null && picked != shown.date) {
                    shown.choose(picked)
                    onDismiss()
                }
            }
        }
    }
}
