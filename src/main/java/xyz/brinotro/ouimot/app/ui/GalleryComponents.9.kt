package xyz.brinotro.ouimot.app.ui

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Type page: the word ladder, French and Chinese sample text, and the label zones. */
@Composable
private fun TypePage(samples: Samples) {
    val p = LocalPalette.current
    Page(Space.s) {
        // Word ladder: each word fitted into its own card.
        for (word in samples.ladder) {
            // The 52 dp horizontal padding narrows the width that each ladder word is fitted into.
            Box(
                modifier = Modifier.fillMaxWidth()
                    .background(p.surface, RoundedCornerShape(Corner.inner))
                    .padding(horizontal = 52.dp, vertical = Space.xs),
                contentAlignment = Alignment.Center,
            ) { FrenchWord(word, fit = true) }
        }
        // French
        FrenchWord(samples.ferme, style = IosTextStyle.title2)
        // Chinese
        MeaningText(samples.etre.zh, pos = samples.etre.pos)
        // Same sample as the line above, now fitted, start-aligned and filling the width.
        MeaningText(
            samples.etre.zh, pos = samples.etre.pos, fit = true, style = IosTextStyle.title2,
            weight = FontWeight.SemiBold, align = TextAlign.Start, fill = true,
        )
        // Long Chinese
        MeaningText(samples.ajouter.zh, pos = samples.ajouter.pos, lines = 12, style = IosTextStyle.body, align = TextAlign.Start)
        // Secondary zone
        Txt(MeaningText.line(samples.ferme.zh, samples.ferme.pos), IosTextStyle.footnote, p.secondary)
        Txt(MeaningText.brief(samples.ajouter.zh), IosTextStyle.footnote, p.secondary)
        // Example sentence
        WrappingLabel(samples.maison.exampleZh, style = IosTextStyle.callout, align = TextAlign.Start, color = p.secondary)
        // Tertiary zone
        Row(horizontalArrangement = Arrangement.spacedBy(Space.m), verticalAlignment = Alignment.CenterVertically) {
            // These are fixed strings rather than samples, so the tertiary styles always render
            // the same content.
            Txt(AnnotatedString("模拟 1"), Style.ordinal(IosTextStyle.title3))
            Txt(AnnotatedString("01 A–D"), Style.ordinal())
            Txt(AnnotatedString("2 h 47"), Style.figure())
            Txt(AnnotatedString("clé"), Style.french(IosTextStyle.title2))
        }
    }
}

/** Symbols page: checks the symbol names against the bundled outlines, then shows them. */
@Composable
private fun SymbolsPage() {
    val p = LocalPalette.current
    val resources = LocalResources.current
    // Every mapped name should resolve to a bundled outline; misses are logged.
    LaunchedEffect(Unit) {
        for ((name, material) in SfSymbols.material) {
            if (!SymbolPaths.has(resources, material)) {
                Log.w("SfSymbols", "no outline for $material (SF $name)")
            }
        }
        // The count covers every mapped name, including those that logged a miss above.
        Log.i("SfSymbols", "checked ${SfSymbols.material.size} names")
    }
    Page(Space.s) {
        // This is the only icon left at the default tint and size.
        GMIcon(SfSymbols.queue)
        GMIcon(SfSymbols.scan, tint = p.accent, size = Space.hero)
        GMIcon(SfSymbols.xrays, tint = p.warn, size = Space.hero)
        GMIcon(SfSymbols.trophy, tint = p.warn, size = Space.hero)
        GMIcon(SfSymbols.starFill, tint = p.good, size = Space.hero)
        GMIcon(SfSymbols.starEmpty, tint = p.outline, size = Space.hero)
    }
}
