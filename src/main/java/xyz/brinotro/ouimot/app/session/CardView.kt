package xyz.brinotro.ouimot.app.session

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

import xyz.brinotro.ouimot.app.ui.FrenchWord
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalFonts
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.SpeakerButton
import xyz.brinotro.ouimot.app.ui.Style
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.content.MediaFile
import xyz.brinotro.ouimot.content.Word
import xyz.brinotro.ouimot.core.SpellingFault
import xyz.brinotro.ouimot.core.StudyCard
import xyz.brinotro.ouimot.study.CardMaterial

/** How long a finished match card stays on screen, in seconds. */
const val matchPause = 1.5

/**
 * Renders a study card. The view state is kept per card and delegates drawing to
 * [CardViewState.Content].
 */
@Composable
fun CardView(model: SessionModel, card: StudyCard, material: CardMaterial, accents: AccentKeys, modifier: Modifier = Modifier) {
	// keyed on the card id: a different card rebuilds its state from the model
	val state = remember(card.id) { CardViewState(model, card, material) }
	state.Content(accents, modifier)
}

/** 提示文案：多于一个字母时写"开头"，否则写"第一个字母"。 */
fun hintLine(letters: String): String {
	// More than one letter picks the "beginning" wording; one or none, including an empty string,
	// gets "first letter".
	val n = letters.letters().size
	return (if (n > 1) "开头：" else "第一个字母：") + letters
}

/** 答对后停留多久（秒），按卡片类型区分。 */
fun rightAnswerWait(kind: StudyCard.Kind) = when (kind) {
	is StudyCard.Kind.Choice -> {
		1.15
	}
	is StudyCard.Kind.Match -> {
		matchPause
	}
	else -> {
		1.1
	}
}

/** 列出答案不是的那些词；列表为空时什么也不显示。 */
@Composable
fun NotTheseWords(words: List<Word>, alignment: TextAlign, modifier: Modifier = Modifier) {
	if (words.isEmpty()) return
	val p = LocalPalette.current
	val serif = LocalFonts.current.serif
	val line = words.joinToString("、") { it.displayFr }
	Txt(
		buildAnnotatedString {
			append("不是 ")
			// 衬线字体：这些是法语词形
			withStyle(SpanStyle(fontFamily = serif)) { append(line) }
		},
		Style.font(IosTextStyle.callout),
		p.secondary,
		modifier.semantics {
			contentDescription = "要的不是 $line"
		},
		textAlign = alignment,
	)
}

/**
 * 一行居中的词：朗读按钮在词的右侧，答对时对勾在词的左侧。
 */
@Composable
private fun HungWord(word: Word, audio: MediaFile, right: Boolean, reduced: Boolean) {
	Layout(
		content = {
			FrenchWord(word, centered = true)
			SpeakerButton(audio)
			if (right) InkCheck(reduced)
		},
		modifier = Modifier.fillMaxWidth(),
	) { measurables, constraints ->
		// 两侧各留出按钮的位置，词不能占用
		val pad = 56.dp.roundToPx()
		val gap = Space.s.roundToPx()
		// Subtracting both side pads can go negative on a narrow parent, and Constraints rejects a
		// negative max, so it is clamped to 0. For example, a 300 px parent with 56 dp at density
		// 2 (112 px each side) leaves 76 px for the word.
		val word = measurables[0].measure(Constraints(maxWidth = (constraints.maxWidth - pad * 2).coerceAtLeast(0)))
		val speaker = measurables[1].measure(Constraints())
		// The check is only emitted when right, so index 2 is absent otherwise.
		val check = measurables.getOrNull(2)?.measure(Constraints())
		// Row height ignores the check, so a check taller than the word and speaker would extend
		// past the row.
		val h = maxOf(word.height, speaker.height)
		layout(constraints.maxWidth, h) {
			// 词水平居中，按钮贴在两侧，全部纵向居中
			val x = (constraints.maxWidth - word.width) / 2
			word.place(x, (h - word.height) / 2)
			speaker.place(x + word.width + gap, (h - speaker.height) / 2)
			check?.place(x - gap - check.width, (h - check.height) / 2)
		}
	}
}

/**
 * This when has no else branch, so a new SpellingFault case needs a label here before it compiles.
 */
val SpellingFault.label: String
	get() = when (this) {
		SpellingFault.gender -> "阴阳性"
		SpellingFault.spelling -> "拼写"
		SpellingFault.accents -> "重音"
		SpellingFault.otherWord -> "想成别的词"
		SpellingFault.blank -> "没想起来"
	}
