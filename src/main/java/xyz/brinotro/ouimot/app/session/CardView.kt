/*
 * Draws one study card for a session and the buttons under it. CardView keeps one CardViewState
 * per card id. While the card is current, its Content copies the SessionModel's fields into a
 * Shown snapshot. Once another card is current it keeps drawing the last snapshot and lays a touch
 * blocker over itself. Content also routes the accent keys, moves keyboard focus, turns model
 * moments into haptics and TalkBack announcements, and autoplays the word's audio. Face and
 * Actions draw the card body and the button row, and every button they create passes through act,
 * so only the current card reaches the model.
 */
package xyz.brinotro.ouimot.app.session

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.sp
import kotlin.math.min
import kotlinx.coroutines.delay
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

import xyz.brinotro.ouimot.app.prep.LinkButton
import xyz.brinotro.ouimot.app.ui.FrenchWord
import xyz.brinotro.ouimot.app.ui.LocalMedia
import xyz.brinotro.ouimot.app.ui.LocalSpeaker
import xyz.brinotro.ouimot.app.ui.MeaningText
import xyz.brinotro.ouimot.app.ui.PrimaryButton
import xyz.brinotro.ouimot.app.ui.SecondaryButton
import xyz.brinotro.ouimot.app.ui.TintedButton
import xyz.brinotro.ouimot.app.ui.reduceMotion
import xyz.brinotro.ouimot.app.ui.textStyle
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalFonts
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.SpeakerButton
import xyz.brinotro.ouimot.app.ui.Style
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.content.MediaFile
import xyz.brinotro.ouimot.content.Word
import xyz.brinotro.ouimot.core.Cue
import xyz.brinotro.ouimot.core.SpellingFault
import xyz.brinotro.ouimot.core.TypedMatch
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
	// Counts the entries that letters() yields for the hint string: more than one gives the 开头
	// wording, and exactly one or none gives the 第一个字母 wording.
	val n = letters.letters().size
	return (if (n > 1) "开头：" else "第一个字母：") + letters
}

/** 答对后停留多久（秒），按卡片类型区分。 */
fun rightAnswerWait(kind: StudyCard.Kind) = when (kind) {
	is StudyCard.Kind.Choice -> {
		// Choice cards wait 1.15 s and match cards wait matchPause (1.5 s). Every other kind falls
		// to the else branch and waits 1.1 s.
		1.15
	}
	is StudyCard.Kind.Match -> {
		matchPause
	}
	else -> {
		1.1
	}
}

/** Holds a right answer on screen for [seconds], then moves on through [onDone]. */
@Composable
fun RightAnswerWait(seconds: Double, onDone: () -> Unit) {
	// The effect below is keyed on Unit, so it starts only once; reading the updated state means a
	// recomposition with a new onDone lambda still calls the newest one, without restarting the
	// timer.
	val done by rememberUpdatedState(onDone)
	LaunchedEffect(Unit) {
		// Seconds become whole milliseconds, so 1.5 gives a 1500 ms delay; if the composable
		// leaves composition first, the delay is cancelled and done is never called.
		delay((seconds * 1000).toLong())
		done()
	}
	// Keeps the height of the button it replaces, so the card above does not move.
	Box(Modifier.fillMaxWidth().height(54.dp))
}

/** 列出答案不是的那些词；列表为空时什么也不显示。 */
@Composable
fun NotTheseWords(words: List<Word>, alignment: TextAlign, modifier: Modifier = Modifier) {
	// Returns before reading any composition locals, so an empty list emits no node at all.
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
			// Screen readers hear this phrase with the same joined list, instead of the visible 不是
			// prefix.
			contentDescription = "要的不是 $line"
		},
		align = alignment,
	)
}

/**
 * 一行居中的词：朗读按钮在词的右侧，答对时对勾在词的左侧。
 */
@Composable
private fun HungWord(word: Word, audio: MediaFile?, right: Boolean, reduced: Boolean) {
	// The content order fixes the measurable indices: 0 is the word, 1 is the speaker, and 2
	// exists only when right is true.
	Layout(
		content = {
			FrenchWord(word)
			SpeakerButton(audio)
			if (right) InkCheck(reduced)
		},
		modifier = Modifier.fillMaxWidth(),
	) { measurables, constraints ->
		// 两侧各留出按钮的位置，词不能占用
		val pad = 56.dp.roundToPx()
		val gap = Space.s.roundToPx()
		// The word may not use a 56 dp pad on either side, clamped at zero for narrow rows; with
		// maxWidth 400 px and pad 112 px, it gets at most 176 px.
		val word = measurables[0].measure(Constraints(maxWidth = (constraints.maxWidth - pad * 2).coerceAtLeast(0)))
		// The speaker and the check are measured with no limits, so each keeps its own natural
		// size.
		val speaker = measurables[1].measure(Constraints())
		val check = measurables.getOrNull(2)?.measure(Constraints())
		// The row height ignores the check, so showing the check never makes the row taller.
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
 * Chinese long text for each fault, passed to MarkButton in Marks next to shortLabel; the when has
 * no else, so a new SpellingFault entry will not compile until it gets a label here.
 */
val SpellingFault.label: String
	get() = when (this) {
		SpellingFault.gender -> "阴阳性"
		SpellingFault.spelling -> "拼写"
		SpellingFault.accents -> "重音"
		SpellingFault.otherWord -> "想成别的词"
		SpellingFault.blank -> "没想起来"
	}

/**
 * Per-card state for the single-word kinds (introduce, recall, choice, write, cloze): keeps the
 * last shown snapshot and the answer field, and draws the card.
 */
internal class CardViewState(val model: SessionModel, val card: StudyCard, val material: CardMaterial) {
	/** Last snapshot, shown while this card is not the current one. */
	private var kept = Shown()
	/**
	 * Attached to the text field in Field; the keyboard effect in Content asks it for focus.
	 */
	private val field = FocusRequester()
	/** Whether the answer field should hold the keyboard. */
	private var keyboard by mutableStateOf(false)
	/**
	 * Set by the DisposableEffect in Content; while it is null, focused() ignores focus changes.
	 */
	private var accents: AccentKeys? = null
	/**
	 * Points at the field state from the latest composition of Field, so insert writes accent
	 * letters into the text that is on screen; it stays null until Field has been composed.
	 */
	private var fieldValue: MutableState<TextFieldValue>? = null
	/** The accent keys' target while the field has focus; one instance, compared by identity. */
	private val insert: (String) -> Unit = { letter -> fieldValue?.let { write(it, it.value.inserting(letter)) } }

	/**
	 * False when the model has no current card.
	 */
	fun isCurrent(): Boolean = model.card?.id == card.id

	/**
	 * Builds a fresh snapshot on each read, with arguments in Shown's constructor order; Content
	 * reads it only for the current card.
	 */
	private val live: Shown get() = Shown(
		model.stage, model.typed, model.match, model.chosen, model.acceptedByLearner, model.canAcceptOwnAnswer,
		model.firstLetter, model.remaining, model.cardIsMental, model.fault, model.typedWord, model.pastConfusions,
		model.synonymWritten, model.synonymThought?.word?.displayFr, model.synonymThought?.note,
	)

	/** Taps on a card that is no longer current never reach the model. */
	private fun act(action: () -> Unit) { if (isCurrent()) action() }

	/**
	 * Flips the state that the LaunchedEffect(keyboard) in Content watches, which then focuses the
	 * field or clears focus.
	 */
	fun setTyping(on: Boolean) { keyboard = on }

	/**
	 * On focus loss, the target is cleared only if it is still this card's insert, so keys that
	 * another field has since claimed keep their target.
	 */
	fun focused(hasFocus: Boolean) {
		val keys = accents ?: return
		if (hasFocus) keys.target = insert else if (keys.target === insert) keys.target = null
	}

	fun submitFromKeyboard() = act { model.submitTyped() }

	/**
	 * The field state always updates, so the cursor and selection move freely; model.typed changes
	 * only when the text differs and this card is current.
	 */
	private fun write(state: MutableState<TextFieldValue>, next: TextFieldValue) {
		state.value = next
		if (next.text != model.typed) act { model.typed = next.text }
	}

	@Composable
	fun Content(accents: AccentKeys, modifier: Modifier) {
		// Env gathers what the effects and handlers need from composition: speaker, media,
		// autoplay setting, TalkBack flag, view and reduced motion.
		val env = Env(LocalSpeaker.current, LocalMedia.current, rememberAutoplay(), talkBackOn(), LocalView.current, reduceMotion())
		val current = isCurrent()
		// A card that was never current shows the default Shown(); once it stops being current, it
		// stays frozen at its last live state.
		val shown = if (current) live.also { kept = it } else kept
		// Every stage other than asking counts as answered.
		val answered = shown.stage != SessionModel.Stage.asking
		DisposableEffect(accents) {
			this@CardViewState.accents = accents
			AccentTargetDisposable(accents, insert)
		}
		// A one-element array remembered across recompositions, so mentalTypingEffect can compare
		// the previous mental flag with the new one each time the effect restarts.
		val lastMental = remember { booleanArrayOf(shown.mental) }
		LaunchedEffect(shown.mental) { mentalTypingEffect(lastMental, shown.mental, this@CardViewState) }
		// A typed spelling card takes the keyboard when it appears.
		LaunchedEffect(Unit) { if (current && card.isSpelling && !shown.mental) keyboard = true }
		val fm = LocalFocusManager.current
		// requestFocus can throw when no field carries the requester, for example after answering
		// removes Field, so failures are swallowed; clearFocus clears focus for the whole screen.
		LaunchedEffect(keyboard) { if (keyboard) runCatching { field.requestFocus() } else fm.clearFocus() }
		// The collector below lives as long as the card, so it reads env through this state to
		// reach the latest view and TalkBack flag.
		val latest by rememberUpdatedState(env)
		// Every card collects moments, but only the current one reacts, so a card on its way out
		// gives no haptics.
		LaunchedEffect(Unit) { model.moments.collect { if (isCurrent()) feel(it, latest) } }
		// The word is heard when it is the cue, and otherwise once the answer shows.
		val heard = card.kind == StudyCard.Kind.Introduce || card.cue == Cue.text || card.cue == Cue.audio
		// Plays when heard differs from answered. An introduction plays on arrival (true vs false)
		// and stays silent after answering; a meaning-cue card plays only when answered turns
		// true.
		LaunchedEffect(answered) {
			if (current && env.autoplay && heard != answered) env.speaker.play(material.audio, env.media)
		}
		Box(modifier.fillMaxSize()) {
			Column(Modifier.fillMaxSize().navigationBarsPadding(), verticalArrangement = Arrangement.spacedBy(Space.m)) {
				// Weight 1 gives the card all the height the action row leaves free.
				Box(
					Modifier.weight(1f).fillMaxWidth().padding(horizontal = Space.page).padding(top = Space.xs)
						.shake(if (shown.stage == SessionModel.Stage.wrong) 1 else 0, env.reduced)
						.wobble(if (shown.match == TypedMatch.missingArticle) 1 else 0, env.reduced),
				) {
					// The remaining count is capped at 2 before it reaches DeckCard.
					DeckCard(min(shown.remaining, 2), { 1f }, front = { Face(shown, answered, env) })
				}
				// Actions sits outside the weighted box, so the buttons keep their height while
				// the card flexes.
				Box(Modifier.padding(horizontal = Space.page).padding(bottom = Space.s)) { Actions(shown, env) }
			}
			// Drawn last, so it lies above the whole card and its buttons.
			if (!current) TouchBlocker(Modifier.matchParentSize())
		}
	}

	/**
	 * Each listed moment performs its haptic; let throws away what perform returns and yields the
	 * announcement text, which only Right and Wrong have.
	 */
	private fun feel(moment: SessionModel.Moment, env: Env) {
		val said = when (moment) {
			SessionModel.Moment.Right -> Style.Haptic.right.perform(env.view).let { "对了" }
			SessionModel.Moment.Wrong -> Style.Haptic.wrong.perform(env.view).let { "不对，答案在卡片上" }
			SessionModel.Moment.Reveal -> Style.Haptic.reveal.perform(env.view).let { null }
			SessionModel.Moment.Choose -> Style.Haptic.choose.perform(env.view).let { null }
			else -> null
		}
		// Announces only when TalkBack is on; other moments fall to else and do nothing.
		if (said != null && env.talkBack) env.view.announceForAccessibility(said)
	}

	@Composable
	private fun Face(shown: Shown, answered: Boolean, env: Env) {
		val palette = LocalPalette.current
		val word = material.word
		val kind = card.kind
		val cloze = material.cloze
		Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Space.m), horizontalAlignment = Alignment.CenterHorizontally) {
			Txt(title(kind, shown.mental), IosTextStyle.footnote, palette.secondary, FontWeight.SemiBold)
			// A text cue shows the word before answering, but the picture waits for an
			// introduction or an answer.
			val showsWord = kind == StudyCard.Kind.Introduce || answered || card.cue == Cue.text
			if (showsWord) {
				if (kind == StudyCard.Kind.Introduce || answered) CardPicture(material, word, Modifier.fillMaxWidth().height(180.dp))
				HungWord(word, material.audio, shown.stage == SessionModel.Stage.correct, env.reduced)
			} else if (card.cue == Cue.audio) SpeakerButton(material.audio, large = true)
			if (cloze != null) {
				// The gap stays a blank until answered, then shows the answer in place.
				Txt(cloze.before + (if (answered) cloze.answer else "＿＿＿") + cloze.after, IosTextStyle.title3, palette.label, family = LocalFonts.current.serif, align = TextAlign.Center)
				// Falls back to the Chinese example when the prompt is empty.
				Txt(cloze.prompt.ifEmpty { cloze.exampleZh }, IosTextStyle.callout, palette.secondary, align = TextAlign.Center)
			} else if (showsWord || card.cue == Cue.meaning) {
				// Before answering, a text-cue card hides the meaning that the learner must
				// recall.
				if (kind == StudyCard.Kind.Introduce || answered || card.cue == Cue.meaning) MeaningText(word.zh, pos = word.pos)
			} else if (card.cue == Cue.sentence) Txt(word.exampleFr, IosTextStyle.title3, palette.label, family = LocalFonts.current.serif, align = TextAlign.Center)
			if (!answered) {
				if (card.isSpelling) NotTheseWords(material.distinctFrom, TextAlign.Center)
				shown.firstLetter?.let { Txt(hintLine(it), IosTextStyle.callout, palette.secondary) }
				shown.synonym?.let { Txt("$it 意思相近，但这里要的是另一个词", IosTextStyle.footnote, palette.caution, align = TextAlign.Center) }
				if (shown.match == TypedMatch.missingArticle) Txt("名词要带上冠词：un 或 une。补上再提交。", IosTextStyle.footnote, palette.caution)
				// The field appears only for typed spelling; mental spelling has no field.
				if (card.isSpelling && !shown.mental) Field(shown)
			}
			// Choices stay visible after answering so the marking can show.
			if (kind is StudyCard.Kind.Choice) Choices(shown, answered)
			if (shown.stage == SessionModel.Stage.wrong) Corrections(shown, env.reduced)
		}
	}

	/**
	 * Every kind not matched above is a spelling kind, titled by whether it is spelled mentally.
	 */
	private fun title(kind: StudyCard.Kind, mental: Boolean) = when (kind) {
		StudyCard.Kind.Introduce -> "新词"
		is StudyCard.Kind.Recall -> "回想"
		is StudyCard.Kind.Choice -> "选意思"
		is StudyCard.Kind.Cloze -> "填空"
		else -> if (mental) "默拼" else "拼写"
	}

	@Composable
	private fun Field(shown: Shown) {
		val palette = LocalPalette.current
		// Recorded on each composition so insert always targets the live field state.
		val value = rememberFieldValue(shown.typed).also { fieldValue = it }
		// Remembered once, so focus changes and the IME Done action reach this state through the
		// same objects on every recomposition.
		val onFocus = remember { ContentFocusedReference(this) }
		val submit = remember { ContentSubmitReference(this) }
		FrenchInput {
			BasicTextField(
				value = value.value,
				onValueChange = { write(value, it) },
				modifier = Modifier.fillMaxWidth().focusRequester(field).onFocusChanged { onFocus(it.isFocused) }
					.semantics { contentDescription = "用法语写出来" },
				textStyle = textStyle(28.sp, palette.label, FontWeight.Normal, LocalFonts.current.serif, TextAlign.Center),
				keyboardOptions = frenchKeyboard(ImeAction.Done),
				keyboardActions = KeyboardActions(onDone = { submit() }),
				singleLine = true,
				cursorBrush = SolidColor(palette.accent),
			) { inner ->
				Column {
					// The decoration puts the input above a 2 dp rounded rule.
					Box(Modifier.fillMaxWidth().padding(vertical = Space.xxs)) { inner() }
					Box(Modifier.fillMaxWidth().height(2.dp).background(palette.separator, CircleShape))
				}
			}
		}
	}

	@Composable
	private fun Choices(shown: Shown, answered: Boolean) {
		val palette = LocalPalette.current
		Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Space.s)) {
			for (choice in material.choices) {
				// isCorrect is checked before chosen, so a right pick shows as a green check; a
				// wrong pick turns red and its correct choice turns green.
				val marking = when {
					!answered -> ChoiceMarking.none
					choice.isCorrect -> ChoiceMarking.shown
					choice == shown.chosen -> ChoiceMarking.pressed
					else -> ChoiceMarking.none
				}
				val title = plainMeaning(choice.meaning)
				val pick = { act { model.choose(choice) } }
				when (marking) {
					// Unmarked buttons accept taps only before answering; the tinted ones have no
					// click handler.
					ChoiceMarking.none -> SecondaryButton(title, Modifier.fillMaxWidth(), enabled = !answered, onClick = pick)
					ChoiceMarking.shown -> TintedButton(title, Modifier.fillMaxWidth(), tint = palette.good, systemImage = "checkmark")
					ChoiceMarking.pressed -> TintedButton(title, Modifier.fillMaxWidth(), tint = palette.bad, systemImage = "xmark")
				}
			}
		}
	}

	@Composable
	private fun Corrections(shown: Shown, reduced: Boolean) {
		val palette = LocalPalette.current
		val word = material.word
		val written = shown.typedWord
		// Starts at 0 and animates to 1 once, when the corrections first appear; cardLayer
		// receives it as a lambda.
		val arrival = remember { Animatable(0f) }
		LaunchedEffect(Unit) { arrival.animateTo(1f, tween(Style.Motion.millis(Style.Motion.enter), easing = Style.Motion.easeOut)) }
		Column(Modifier.fillMaxWidth().cardLayer({ arrival.value }, LayerArrival.focus, reduced), verticalArrangement = Arrangement.spacedBy(Space.m)) {
			// A contrast with the word the learner wrote comes first; otherwise a diff is shown,
			// if the model has judged a non-empty text.
			if (written != null) ContrastPair(written, word)
			else if (shown.match != null && shown.typed.isNotEmpty()) {
				// A null article is dropped, so article le with word chat gives "le chat"; a cloze
				// compares against its own answer.
				val expected = material.cloze?.answer ?: listOfNotNull(word.shownArticle, word.displayFr).joinToString(" ")
				Txt(
					buildAnnotatedString { append("你写的："); append(TypedDiff.attributed(shown.typed, expected, palette.good, palette.bad)) },
					Style.font(IosTextStyle.callout), palette.label,
				)
			}
			val clue = material.genderClue
			// Shown when either the typed match or the learner's own audit points to gender.
			if (clue != null && (shown.match == TypedMatch.gender || shown.fault == SpellingFault.gender)) GenderClueView(clue, word)
			if (shown.confusions.isNotEmpty()) ConfusionNote(shown.confusions)
			// The optional note follows a colon; without one, the line ends after 算对.
			shown.thought?.let { Txt("$it 也是这个意思，算对" + (shown.thoughtNote?.let { n -> "：$n" } ?: ""), IosTextStyle.footnote, palette.secondary) }
			if (shown.accepted) Txt("这次按答对记", IosTextStyle.footnote, palette.good)
			// Cloze cards already show their sentence, so only other cards add the example.
			if (material.cloze == null && word.exampleFr.isNotEmpty()) ExampleSentence(word, null)
		}
	}

	@Composable
	private fun Actions(shown: Shown, env: Env) {
		val kind = card.kind
		Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Space.s), horizontalAlignment = Alignment.CenterHorizontally) {
			when (shown.stage) {
				SessionModel.Stage.correct ->
					if (env.talkBack) PrimaryButton("继续", Modifier.fillMaxWidth()) { act { model.goOn() } }
					else RightAnswerWait(rightAnswerWait(kind)) { act { if (model.stage == SessionModel.Stage.correct) model.goOn() } }
				SessionModel.Stage.wrong -> {
					PrimaryButton("继续", Modifier.fillMaxWidth()) { act { model.goOn() } }
					// The 我写的也对 link appears only when the model allows accepting the learner's
					// own answer.
					if (shown.canAccept) LinkButton("我写的也对", IosTextStyle.footnote) { act { model.acceptOwnAnswer() } }
				}
				SessionModel.Stage.judging ->
					if (shown.mental) Marks()
					else {
						PrimaryButton("记得", Modifier.fillMaxWidth()) { act { model.judge(true) } }
						SecondaryButton("忘了", Modifier.fillMaxWidth()) { act { model.judge(false) } }
					}
				// Branch order matters: introduce, recall and choice come first, and only spelling
				// kinds reach the mental and typed branches.
				SessionModel.Stage.asking -> when {
					kind == StudyCard.Kind.Introduce -> {
						PrimaryButton("记住了", Modifier.fillMaxWidth()) { act { model.continueAfterIntroduction() } }
						LinkButton("早就会了", IosTextStyle.footnote) { act { model.claimKnown() } }
					}
					kind is StudyCard.Kind.Recall -> PrimaryButton("看答案", Modifier.fillMaxWidth()) { act { model.reveal() } }
					kind is StudyCard.Kind.Choice -> LinkButton("不知道", IosTextStyle.footnote) { act { model.giveUp() } }
					shown.mental -> PrimaryButton("拼好了，看答案", Modifier.fillMaxWidth()) { act { model.reveal() } }
					else -> {
						PrimaryButton("提交", Modifier.fillMaxWidth(), enabled = shown.typed.isNotBlank()) { act { model.submitTyped() } }
						// The hint link hides once a first letter is shown.
						if (shown.firstLetter == null) LinkButton("提示第一个字母", IosTextStyle.footnote) { act { model.showFirstLetter() } }
						LinkButton("不会", IosTextStyle.footnote) { act { model.giveUp() } }
					}
				}
			}
		}
	}

	/** The learner's own audit of a spelling from memory. */
	@Composable
	private fun Marks() {
		// The gender fault is offered only for words that show an article.
		val faults = SpellingFault.entries.filter { it != SpellingFault.gender || material.word.shownArticle != null }
		FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.xs), verticalArrangement = Arrangement.spacedBy(Space.xs)) {
			// Passing null records the spelling as right.
			MarkButton("对", "拼对了", false) { act { model.judgeSpelling(null) } }
			for (fault in faults) MarkButton(fault.shortLabel, fault.label, false) { act { model.judgeSpelling(fault) } }
			// At most two look-alike words are offered as 想到 marks.
			for (other in material.distinctFrom.take(2)) {
				MarkButton("想到 ${other.displayFr}", "想到的是 ${other.displayFr}", false) { act { model.judgeSynonym(other) } }
			}
		}
	}
}
