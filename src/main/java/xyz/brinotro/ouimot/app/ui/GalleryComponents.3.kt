package xyz.brinotro.ouimot.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The word page: a scrolling page with a picture, the French word, its meaning and several styled cards.
@Composable
private fun WordPage(samples: Samples) {
    val c = LocalPalette.current
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Box {
            // A zero corner keeps the picture square-edged so it lines up with the full-width
            // gradient overlays.
            WordPicture(samples.maisonPicture, samples.maisonAlt, corner = 0.dp, desc = samples.maison.displayFr)
            // fade to the page colour at both edges so the picture eases into the background
            Box(
                Modifier.align(Alignment.TopCenter).fillMaxWidth().height(110.dp)
                    .background(Brush.verticalGradient(listOf(c.page.copy(alpha = if (c.isDark) 0.6f else 0.2f), c.page.copy(alpha = 0f)))),
            )
            // This gradient ends at the full page colour, so the picture's lower edge merges into
            // the background before the word block below.
            Box(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(96.dp)
                    .background(Brush.verticalGradient(listOf(c.page.copy(alpha = 0f), c.page.copy(alpha = 0.7f), c.page))),
            )
        }

        Column(
            Modifier.padding(horizontal = Space.xs).raised(Space.xl).padding(bottom = Space.s),
            verticalArrangement = Arrangement.spacedBy(Space.s),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(contentAlignment = Alignment.CenterEnd) {
                // The 52dp side padding keeps the centred word clear of the speaker button, which
                // sits at the end of the same Box and would otherwise overlap long words.
                FrenchWord(samples.maison, Modifier.padding(horizontal = 52.dp), centered = true)
                SpeakerButton(samples.maisonSound)
            }
            MeaningText(samples.maison.zh, Modifier.padding(top = Space.xxs), pos = samples.maison.pos)
        }

        Column(Modifier.padding(horizontal = Space.page), verticalArrangement = Arrangement.spacedBy(Space.m)) {
            Column(Modifier.card(), verticalArrangement = Arrangement.spacedBy(Space.s)) {
                CardHeader("例句", "text.quote")
                Column(verticalArrangement = Arrangement.spacedBy(Space.xs)) {
                    Txt(
                        AnnotatedString(samples.maison.exampleFr),
                        Style.sentence(IosTextStyle.title3).copy(lineHeight = 28.sp),
                        c.label,
                    )
                    Txt("看中文", IosTextStyle.footnote, c.accent, FontWeight.SemiBold)
                }
            }

            Column(Modifier.card(), verticalArrangement = Arrangement.spacedBy(Space.s)) {
                CardHeader("助记", "lightbulb.fill")
                // With no hook, the card starts directly with the mnemonic; with neither, only the
                // header remains.
                samples.maisonHook?.let { HookLine(it) }
                // The divider appears only when both a hook and a mnemonic are shown, so it never
                // separates one item from empty space.
                if (samples.maisonHook != null && samples.maison.mnemonic.isNotEmpty()) RowDivider(inset = 0.dp)
                if (samples.maison.mnemonic.isNotEmpty()) {
                    Txt(samples.maison.mnemonic, IosTextStyle.callout, c.label)
                }
            }

            Column(Modifier.card(), verticalArrangement = Arrangement.spacedBy(Space.s)) {
                CardHeader("我的笔记", "square.and.pencil")
                Txt("写下你自己的记法", IosTextStyle.body, c.tertiary)
            }

            // Trailing space so the last card is not flush with the bottom of the scroll.
            Spacer(Modifier.height(Space.xl))
        }
    }
}
