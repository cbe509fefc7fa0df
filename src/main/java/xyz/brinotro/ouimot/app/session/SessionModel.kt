package xyz.brinotro.ouimot.app.session

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.time.Instant
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.content.Word
import xyz.brinotro.ouimot.core.AnswerCheck
import xyz.brinotro.ouimot.core.Grade
import xyz.brinotro.ouimot.core.Hint
import xyz.brinotro.ouimot.core.NewWordAllowance
import xyz.brinotro.ouimot.core.SessionPlan
import xyz.brinotro.ouimot.core.SpellingFault
import xyz.brinotro.ouimot.core.StudyCard
import xyz.brinotro.ouimot.core.StudyOutcome
import xyz.brinotro.ouimot.core.StudySession
import xyz.brinotro.ouimot.core.trimmingWhitespacesAndNewlines
import xyz.brinotro.ouimot.core.TypedMatch
import xyz.brinotro.ouimot.study.AnswerDetail
import xyz.brinotro.ouimot.study.CardMaterial
import xyz.brinotro.ouimot.study.Choice
import xyz.brinotro.ouimot.study.Confusion
import xyz.brinotro.ouimot.study.Confusions

/**
 * The state and the actions of a study session screen.
 */
class SessionModel private constructor(
    internal val services: AppModel.Services,
    private val settings: SessionSettings,
    private val session: StudySession,
    private val today: Int,
    private val confusions: Confusions,
    /**
     * The limit on new words the session was opened with; null when a plan
     * is continued.
     */
    val newWordLimit: NewWordAllowance.Limit?,
    private val main: CoroutineDispatcher,
    internal val io: CoroutineDispatcher,
    private val clock: () -> Instant,
) {
    val mentalSpelling get() = mentalSpellingOn

    val introduced get() = session.introduced
    val missed get() = session.missed
    val answered get() = session.answered
    val correct get() = session.correct

    /**
     * A name for what is on screen: the kind of card and its stage, or the
     * summary once nothing more is coming.
     */
    val stateName: String
        get() {
            val card = this.card
            // Once finished, the summary is named even if a card is still set.
            if (finished || card == null) return "summary"

            val state = when (val kind = card.kind) {
                StudyCard.Kind.Introduce -> "introduce"
                is StudyCard.Kind.Recall -> "recall-${kind.cue.rawValue}"
                is StudyCard.Kind.Choice -> "choice-${kind.cue.rawValue}"
                StudyCard.Kind.Write -> if (cardIsMental) "spell" else "write"
                is StudyCard.Kind.Cloze -> if (cardIsMental) "cloze-spell" else "cloze"
                is StudyCard.Kind.SpellSet -> if (cardIsMental) "spellset-spell" else "spellset"
                is StudyCard.Kind.Match -> "match"
            }
            // e.g. "card-write-asking" or "card-spell-judging"; the stage names are used as they
            // are.
            return "card-$state-${stage.name}"
        }

    // --- The card and what it is about ---

    var card: StudyCard? by mutableStateOf(null); private set
    var material: CardMaterial? by mutableStateOf(null); private set
    var stage by mutableStateOf(Stage.asking); internal set
    var finished by mutableStateOf(false); private set
    /** The error that stopped the session, if any. */
    var failure: String? by mutableStateOf(null); private set

    /**
     * A failed first card leaves done at 0 too, so a failure also reads as empty.
     */
    val isEmpty get() = finished && done == 0

    // --- What the learner does with it ---

    /** What the learner has typed. */
    var typed by mutableStateOf("")
    var match: TypedMatch? by mutableStateOf(null); internal set
    /** The hints used on the current card. */
    internal var hints: List<Hint> = emptyList()
    /** Whether the first letter has been given as a hint. */
    var firstLetterShown by mutableStateOf(false); private set

    /** The choice that was made. */
    var chosen: Choice? by mutableStateOf(null); private set

    /** Whether the learner has counted their own answer as right. */
    var acceptedByLearner by mutableStateOf(false); private set

    private var mentalSpellingOn by mutableStateOf(settings.mentalSpelling)
    /** Whether this card is spelled from memory rather than typed. */
    var cardIsMental by mutableStateOf(false); private set
    /** What the learner found wrong with their own work. */
    var fault: SpellingFault? by mutableStateOf(null); private set

    // --- What was written on a wrong answer, for the card comparing the confusion ---

    /** The word that was written, when it is a real word other than the target. */
    var typedWord: Word? by mutableStateOf(null); internal set
    /** The past confusions with the word on the card; empty for sets. */
    var pastConfusions: List<PastConfusion> by mutableStateOf(emptyList()); private set

    // --- What has been written on the current card ---

    /** A synonym the learner wrote for the word. */
    var synonymWritten by mutableStateOf<String?>(null); internal set
    internal var synonymsWritten = emptyList<String>()
    internal var synonymIdsWritten = emptyList<String>()
    /** When set, shown as the first letter. */
    internal var hintPrefix by mutableStateOf<String?>(null)
    internal var pendingWrong: Pending? by mutableStateOf(null)
    internal var pendingCorrect: Pending? = null
    /** What was noted about a synonym the learner judged as meant. */
    var synonymThought: SynonymThought? by mutableStateOf(null); private set
    private var shownAt = clock()

    // --- Spelling several words in a row, as one sentence ---

    var setTyped by mutableStateOf<List<String>>(emptyList())
    var setVerdicts by mutableStateOf<List<SetVerdict?>>(emptyList()); internal set
    /** The indices of the set members that need their article. */
    var setNeedsArticle: Set<Int> by mutableStateOf(emptySet()); internal set

    // --- Matching several pairs ---

    /** The words paired so far. */
    var matched: Set<String> by mutableStateOf(emptySet()); private set
    /** The words that were paired wrongly at least once. */
    var matchMissed: Set<String> by mutableStateOf(emptySet()); private set
    var pickedWord: String? by mutableStateOf(null); private set
    var pickedMeaning: String? by mutableStateOf(null); private set
    /** How many wrong pairs were made. */
    var wrongPairs by mutableIntStateOf(0); private set
    /** The most recent wrong pair. */
    var lastWrongPair: WrongPair? by mutableStateOf(null); private set
    /** The words in the order they were paired. */
    var matchOrder: List<String> by mutableStateOf(emptyList()); private set
    /** The set members already given a judgement. */
    internal val setRecorded = HashSet<String>()

    // --- Progress and moments ---

    /** Cards finished so far, and how many follow this one. */
    var done by mutableIntStateOf(0); private set
    var remaining by mutableIntStateOf(0); private set

    /** Events of the session that nothing on screen states, for those listening to [moments]. */
    sealed interface Moment {
        data object Reveal: Moment
        data object Right: Moment
        data object Wrong: Moment
        data object Choose: Moment
        /** A pair was made — and whether it was the last of the set. */
        data class PairMade(val wordId: String, val last: Boolean): Moment
        data object Mismatch: Moment
    }
    /**
     * With DROP_OLDEST, tryEmit never fails or suspends: a slow listener loses the oldest moments.
     * When nobody is listening, moments are not kept at all.
     */
    private val _moments = MutableSharedFlow<Moment>(extraBufferCapacity = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val moments: SharedFlow<Moment> = _moments.asSharedFlow()


    enum class Stage { asking, judging, correct, wrong }

    /** An answer held until the learner moves on. */
    internal data class Pending(val outcome: StudyOutcome, val detail: AnswerDetail)

    private var fetching: Job? = null
    private var closed = false
    internal var busy = false
    private val scope = CoroutineScope(SupervisorJob() + main)
    private val sessionId = UUID.randomUUID().toString().lowercase(Locale.ROOT)

    /**
     * Warms up the words of the next few cards.
     *
     * The session is walked ahead on a copy, so the real one is left as it is.
     */
    private fun fetchAhead() {
        val card = this.card ?: return
        if (closed) return
        // The copy is completed as if every card were answered right. It predicts the cards that
        // follow a right answer, not the ones that will actually come.
        val session = this.session.copy()
        val words = card.setWords?.toMutableList() ?: mutableListOf(card.wordId)
        session.complete(right(card))
        // Gathering stops once more than lookAhead words are held, or after 12 cards, whichever
        // comes first. A set card can add several words at once, so the list can pass lookAhead by
        // more than one.
        for (step in 0 until 12) {
            if (words.size > lookAhead) break
            val next = session.next() ?: break
            for (id in next.setWords ?: listOf(next.wordId)) {
                if (id !in words) words += id
            }
            session.complete(right(next))
        }
        val content = services.content
        val media = services.media
        // Only the latest warm-up runs; starting a new one cancels the one before.
        fetching?.cancel()
        fetching = scope.launch {
            withContext(io) {
                try {
                    // Any failure here is swallowed. Only cancellation ends the coroutine early.
                    PrefetchAll(ArrayList(words), this@SessionModel, content, media)(this)
                } catch (_: Exception) {
                    // warming up is best effort
                }
            }
        }
    }

    /** Stops warming up. */
    private fun stopFetching() { fetching?.cancel(); fetching = null }

    private fun reset() {
        typed = ""
        match = null
        chosen = null
        hints = emptyList()
        firstLetterShown = false
        acceptedByLearner = false
        fault = null
        typedWord = null
        synonymWritten = null
        synonymsWritten = emptyList()
        synonymIdsWritten = emptyList()
        hintPrefix = null
        pendingWrong = null
        pendingCorrect = null
        synonymThought = null
        setTyped = emptyList()
        setVerdicts = emptyList()
        setNeedsArticle = emptySet()
        matched = emptySet()
        matchOrder = emptyList()
        lastWrongPair = null
        matchMissed = emptySet()
        pickedWord = null
        pickedMeaning = null
        setRecorded.clear()
        stage = Stage.asking
    }

    internal suspend fun advance(counting: Boolean) {
        val nextCard = session.next()
        if (nextCard == null) {
            reset()
            if (counting) done++
            card = null
            material = null
            finished = true
            remaining = 0
            stopFetching()
            return
        }

        // Past confusions are only looked up for spelling cards of a single word.
        val caught = if (nextCard.isSpelling && nextCard.setWords == null) confusions.of(nextCard.wordId).take(3) else emptyList()
        val prepared = try {
            withContext(io) {
                services.study.material(nextCard, today) to pastConfusions(caught)
            }
        } catch (err: CancellationException) {
            // Cancellation is rethrown so that leaving the screen is not reported as a card that
            // could not be read.
            throw err
        } catch (err: Exception) {
            // A card whose material cannot be read ends the session.
            reset()
            // The card that was answered is still counted, even though no next card follows.
            if (counting) done++
            failure = err.message ?: err.toString()
            finished = true
            return
        }
        reset() // only now: the previous card stays up until the next is ready

        // The first card is shown with counting false, so done only counts cards actually
        // answered.
        if (counting) done++
        this.material = prepared.first
        this.card = nextCard
        // The mode is worked out again for each card, from the current setting. Cards that must be
        // typed are never mental.
        cardIsMental = mentalSpelling && nextCard.isSpelling && !nextCard.mustType
        pastConfusions = prepared.second
        // Both lists are sized to the set members, or empty for a single word. submitSet relies on
        // setTyped having exactly one entry per member.
        setTyped = List(prepared.first.set?.members?.size ?: 0) { "" }
        setVerdicts = List(prepared.first.set?.members?.size ?: 0) { null }
        shownAt = clock()
        remaining = session.remaining
        fetchAhead()
    }

    /**
     * The past confusions found for a word, with their words loaded; those
     * whose word cannot be loaded are left out.
     */
    private fun pastConfusions(found: List<Confusion>): List<PastConfusion> {
        if (found.isEmpty()) return emptyList()
        val words = HashMap<String, Word>()
        val loaded = try {
            services.content.words(found.map { it.wordId })
        } catch (_: Exception) {
            emptyList()
        }
        // When an id comes back more than once, the first word loaded is kept. The result follows
        // the order of [found].
        for (word in loaded) words.putIfAbsent(word.id, word)
        return found.mapNotNull { fault ->
            val word = words[fault.wordId] ?: return@mapNotNull null
            PastConfusion(word, fault.writtenForThis, fault.thisWrittenForIt)
        }
    }

    internal fun detail() = AnswerDetail(
        hints = hints,
        synonyms = synonymsWritten,
        shownAt = shownAt,
        session = sessionId,
    )

    /**
     * Records the outcome of the current card and, when advancing, moves on.
     *
     * @return Whether the outcome was recorded.
     */
    private suspend fun finish(outcome: StudyOutcome, detail: AnswerDetail, advancing: Boolean = true): Boolean {
        val card = this.card ?: return false
        if (closed) return false
        val grading = clock()

        try {
            withContext(io) { services.study.record(card, outcome, detail, grading) }
        } catch (err: CancellationException) {
            throw err
        } catch (err: Exception) {
            failure = err.message ?: err.toString()
            return false
        }

        // The session is completed only after the record is saved. A failed save leaves the
        // session unchanged, so the same answer can be saved again.
        session.complete(outcome)
        went(advancing)
        return true
    }

    /**
     * Moves on to the next card when advancing and not closed; otherwise
     * only counts the card as done.
     */
    private suspend fun went(advancing: Boolean) {
        // Without advancing, or once closed, the card is still counted so that done matches what
        // was recorded.
        if (advancing && !closed) advance(true) else done++
    }

    fun continueAfterIntroduction() {
        if (card?.kind != StudyCard.Kind.Introduce) return
        act { finish(StudyOutcome.Seen, detail()) }
    }

    fun claimKnown() {
        if (card?.kind != StudyCard.Kind.Introduce) return
        act { finish(StudyOutcome.ClaimedKnown, detail()) }
    }

    fun reveal() {
        if (busy || stage != Stage.asking) return
        stage = Stage.judging
        moment(Moment.Reveal)
    }

    /** Self-grading of plain recall. */
    fun judge(remembered: Boolean) {
        // Mental cards are graded through judgeSpelling instead.
        if (stage != Stage.judging || cardIsMental) return
        act {
            val outcome = StudyOutcome.Answered(if (remembered) Grade.good else Grade.again, hints.isNotEmpty())
            finish(outcome, detail())
        }
    }

    /** Replaying the audio counts as a hint. */
    fun usedAudioHint() {
        // Audio counts as a hint only once per card.
        if (busy || stage != Stage.asking || hints.contains(Hint.audio)) return
        hints = hints + Hint.audio
    }

    // --- Spelling from memory ---

    fun setMentalSpelling(on: Boolean) {
        mentalSpellingOn = on
        settings.mentalSpelling = on
        val card = this.card
        // The setting is stored even when the current card cannot switch. It then takes effect
        // from the next card.
        if (busy || stage != Stage.asking || card == null || match != null) return
        if (card.setWords != null) {
            // A set already being judged keeps its mode.
            if (setVerdicts.any { it != null } || setNeedsArticle.isNotEmpty()) return
        }
        // Switching mode drops what was typed, since the two modes take answers differently.
        typed = ""
        cardIsMental = on && card.isSpelling && !card.mustType
    }

    /** The learner's audit of their own spelling: null when right, otherwise what was off. */
    fun judgeSpelling(fault: SpellingFault?) {
        if (busy || stage != Stage.judging || !cardIsMental) return
        val detail = detail().apply {
            selfGraded = true
            faults = listOfNotNull(fault)
        }
        val outcome = StudyOutcome.Answered(if (fault == null) Grade.good else Grade.again, hints.isNotEmpty())
        // A wrong gender is shown before moving on when the card has a clue for it.
        if (fault == SpellingFault.gender && material?.genderClue != null) {
            this.fault = fault
            pendingWrong = Pending(outcome, detail)
            stage = Stage.wrong
            moment(Moment.Wrong)
            return
        }
        act { finish(outcome, detail) }
    }

    /**
     * The learner spelled another word that means the same thing: it is
     * counted as right with a synonym hint, and what is noted about it is
     * shown before moving on.
     */
    fun judgeSynonym(other: Word) {
        val card = this.card
        if (busy || stage != Stage.judging || !cardIsMental || card == null) return
        val detail = detail()
        detail.selfGraded = true
        detail.hints = detail.hints + Hint.synonym
        detail.synonyms = listOf(other.displayFr)
        act {
            val note = withContext(io) { synonymNote(card, other) }
            synonymThought = SynonymThought(other, note)
            pendingWrong = Pending(StudyOutcome.Answered(Grade.good, true), detail)
            stage = Stage.wrong
            moment(Moment.Wrong)
        }
    }

    // --- Spelling several words as one sentence ---

    fun typeInSet(index: Int, text: String) {
        // An unchanged value is skipped, so the state is not replaced by an equal list.
        if (index !in setTyped.indices || setTyped[index] == text) return
        setTyped = setTyped.toMutableList().also { it[index] = text }
    }

    fun submitSet() {
        val set = material?.set
        if (busy || stage != Stage.asking || cardIsMental || set == null || setTyped.size != set.members.size) return

        val trimmed = setTyped.map { it.trimmingWhitespacesAndNewlines() }
        // An empty member yields null, which is read later as giving up on that member.
        val checked = set.members.indices.map { index -> if (trimmed[index].isEmpty()) null else AnswerCheck.compare(trimmed[index], set.members[index].expected) }

        // Synonyms and other words written in place of a member are looked up.
        val wrongWords = checked.indices.filter { checked[it] == TypedMatch.synonym || checked[it] == TypedMatch.different }

        act { submitSet(wrongWords, set, trimmed, checked) }
    }

    fun markSetWord(index: Int, fault: SpellingFault?) {
        if (busy || stage != Stage.judging || !cardIsMental || index !in setVerdicts.indices) return
        setVerdicts = setVerdicts.toMutableList().also {
            // A null fault clears the verdict back to null. finishSet reads a null verdict on a
            // mental card as right.
            it[index] = if (fault != null) SetVerdict(passed = false, fault = fault) else null
        }
    }

    /** Marks a member of the set as spelled with a synonym, which counts as right. */
    fun markSetSynonym(index: Int, other: Word) {
        if (busy || stage != Stage.judging || !cardIsMental || index !in setVerdicts.indices) return
        setVerdicts = setVerdicts.toMutableList().also { it[index] = SetVerdict(passed = true, synonym = other) }
    }

    fun confirmSet() {
        if (stage != Stage.judging || !cardIsMental) return
        // When the set cannot be recorded, the stage becomes correct so that goOn can try
        // finishSet again through settle.
        act { if (!finishSet(true)) stage = Stage.correct }
    }

    // --- Matching several pairs ---

    fun pickWord(wordId: String) {
        if (busy || stage != Stage.asking || wordId in matched) return
        pickedWord = if (pickedWord == wordId) null else wordId // a second tap takes the pick back
        checkPair()
    }

    fun pickMeaning(choice: Choice) {
        // A meaning already matched can't be picked again. A wrong meaning belonging to a matched
        // word still can.
        if (busy || stage != Stage.asking || choice.wordId in matched && choice.isCorrect) return
        pickedMeaning = if (pickedMeaning == choice.wordId) null else choice.wordId
        checkPair()
    }

    private fun checkPair() {
        val word = pickedWord ?: return
        val meaning = pickedMeaning ?: return
        val set = material?.set ?: return
        pickedWord = null
        pickedMeaning = null
        // A pair is right only when both picks carry the same word id.
        if (word == meaning) {
            matched = matched + word
            matchOrder = matchOrder + word
            moment(Moment.PairMade(word, matched.size == set.members.size))
        } else {
            lastWrongPair = WrongPair(word, meaning)
            // The miss is charged to the word that was picked, not to the meaning.
            matchMissed = matchMissed + word
            wrongPairs++
            moment(Moment.Mismatch)
        }
        // Wrong pairs never end the card. The stage changes only once every member is matched.
        if (matched.size == set.members.size) {
            // All pairs made: right only if none was ever missed.
            stage = if (matchMissed.isEmpty()) Stage.correct else Stage.wrong
            moment(if (stage == Stage.correct) Moment.Right else Moment.Wrong)
        }
    }

    /**
     * Records a judgement for every word of a set not yet recorded, one event
     * per word, then moves on when advancing.
     *
     * @return Whether the set was recorded.
     */
    private suspend fun finishSet(advancing: Boolean): Boolean {
        val card = this.card ?: return false
        val set = material?.set ?: return false
        if (closed) return false
        val grading = clock()
        // The time on the card is shared equally among the members: 30 over 3 members gives 10
        // each. An empty set divides by 1.
        val duration = seconds(shownAt, grading) / set.members.size.coerceAtLeast(1)

        val recorded = ArrayList<SessionRecording>()
        val outcomes = ArrayList<Pair<String, Boolean>>()
        for ((index, member) in set.members.withIndex()) {
            val detail = detail().apply { this.duration = duration }
            val reached = when (card.kind) {
                is StudyCard.Kind.Match -> member.word.id !in matchMissed
                else -> {
                    val verdict = setVerdicts.getOrNull(index)
                    // With no verdict, a mental card counts as right unless marked otherwise, and
                    // a typed card counts as not reached.
                    val reached = verdict?.passed ?: cardIsMental
                    detail.apply {
                        selfGraded = cardIsMental
                        input = verdict?.input
                        match = verdict?.match?.takeIf { it != TypedMatch.synonym }
                        faults = listOfNotNull(verdict?.fault)
                        gaveUp = verdict?.gaveUp ?: false
                        verdict?.synonym?.let {
                            hints = hints + Hint.synonym
                            synonyms = listOf(verdict.input ?: it.displayFr)
                        }
                    }
                    val writtenWord = verdict?.writtenWord
                    // The real word written in place of the member is noted as a confusion,
                    // whatever is recorded.
                    if (writtenWord != null) confusions.add(member.word.id, writtenWord.id)
                    reached
                }
            }
            // Help is flagged when any hint was used or the member was given up.
            val needed = detail.hints.isNotEmpty() || detail.gaveUp
            // Members already in setRecorded get no new record, but are still passed to
            // completeSet.
            if (member.word.id !in setRecorded) recorded += SessionRecording(member.word.id, if (reached) StudyOutcome.Answered(Grade.good, needed) else StudyOutcome.Answered(Grade.again, needed), detail)
            outcomes += member.word.id to reached
        }

        try {
            withContext(io) { RecordAll(recorded, this@SessionModel, card, grading)() }
        } catch (err: CancellationException) {
            throw err
        } catch (err: Exception) {
            failure = err.message ?: err.toString()
            return false
        }

        // Completed only after every record is saved. A failed save leaves the session as it was.
        session.completeSet(outcomes)
        went(advancing)
        return true
    }

    fun choose(choice: Choice) {
        if (busy || stage != Stage.asking) return
        chosen = choice
        moment(Moment.Choose)
        if (choice.isCorrect) {
            stage = Stage.correct
            moment(Moment.Right)
        } else {
            // A right choice holds no pending answer. settle then records it as good through its
            // fallback.
            pendingWrong = Pending(StudyOutcome.Answered(Grade.again, false), detail())
            stage = Stage.wrong
            moment(Moment.Wrong)
        }
    }

    /** The start of the answer given as a hint, once the first letter was asked for. */
    val firstLetter: String?
        get() {
            val material = this.material
            if (!firstLetterShown || material == null) return null
            // After a synonym, the longer hintPrefix replaces the single first character.
            hintPrefix?.let { return it }
            val answer = material.cloze?.answer ?: material.word.fr
            // Null when the answer has no characters.
            return answer.characters().firstOrNull()
        }

    fun showFirstLetter() {
        if (busy || stage != Stage.asking) return
        giveFirstLetter()
    }

    /** Gives the first letter as a hint. */
    internal fun giveFirstLetter() {
        firstLetterShown = true
        if (!hints.contains(Hint.firstLetter)) hints = hints + Hint.firstLetter
    }

    fun submitTyped() {
        val card = card
        val material = material
        val expected = material?.expected
        if (busy || stage != Stage.asking || cardIsMental || card == null || material == null || expected == null) return
        // Blank input is ignored and does not use up the attempt.
        if (typed.trimmingWhitespacesAndNewlines().isEmpty()) return
        // The untrimmed text is what is compared and recorded.
        val answer = typed
        val verdict = AnswerCheck.compare(answer, expected)
        // A synonym, or another word written on a written card, is looked up.
        val worthTrying = verdict == TypedMatch.synonym || verdict == TypedMatch.different && card.kind == StudyCard.Kind.Write
        act { submitTyped(worthTrying, answer, verdict, card, material) }
    }

    fun giveUp() {
        if (busy || stage != Stage.asking) return
        val detail = detail().apply { gaveUp = true }
        // What was typed so far is kept on written cards.
        val kind = card?.kind
        // Other card kinds record no input when given up.
        if (kind == StudyCard.Kind.Write || kind is StudyCard.Kind.Cloze) detail.input = typed.ifEmpty { null }
        pendingWrong = Pending(StudyOutcome.Answered(Grade.again, true), detail)
        stage = Stage.wrong
        moment(Moment.Wrong)
    }

    /** Lets the learner count their wrong typed answer as right. */
    fun acceptOwnAnswer() {
        if (busy || !canAcceptOwnAnswer) return
        acceptedByLearner = true
    }

    /** Whether the learner may count their typed answer as right. */
    val canAcceptOwnAnswer: Boolean
        get() {
            // match is set only by a typed answer that was checked. Choices, give-ups before
            // typing and synonyms can't be accepted.
            if (stage != Stage.wrong || match == null) return false
            val pending = pendingWrong ?: return false
            return !pending.detail.gaveUp && !acceptedByLearner
        }

    fun goOn() {
        act { settle(true) }
    }

    /**
     * Saves the answer on screen without moving on to another card, then
     * closes the session.
     */
    fun keepAnswerBeforeClosing() {
        act { settle(false) }
        // closed is set only after act has started settle. Because that work starts undispatched,
        // finish or finishSet has already passed its closed check before it first suspends. The
        // answer is therefore still saved, and it is only counted as done instead of advancing.
        closed = true
        stopFetching()
    }

    private suspend fun settle(advancing: Boolean) {
        val card = card
        if (card?.setWords != null) {
            // Sets are recorded only once they have a verdict. At asking or judging, nothing is
            // saved.
            if (stage == Stage.correct || stage == Stage.wrong) finishSet(advancing)
            return
        }
        when (stage) {
            Stage.correct -> {
                // The fallback records good when nothing is pending. .let { } turns the Boolean
                // into Unit so it can be returned.
                val pending = pendingCorrect ?: return finish(StudyOutcome.Answered(Grade.good, hints.isNotEmpty()), detail(), advancing).let { }
                if (finish(pending.outcome, pending.detail, advancing)) pendingCorrect = null
            }

            Stage.wrong -> {
                val pending = pendingWrong ?: return
                val written = typedWord
                val detail: AnswerDetail
                val outcome: StudyOutcome
                if (acceptedByLearner) {
                    // The learner graded the answer themselves.
                    detail = pending.detail.copy(selfGraded = true, acceptedByLearner = true)
                    outcome = StudyOutcome.Answered(Grade.good, hints.isNotEmpty())
                } else {
                    detail = pending.detail
                    outcome = pending.outcome
                    // A confusion is noted only when the wrong answer stands.
                    if (card != null && written != null) confusions.add(card.wordId, written.id)
                }
                if (finish(outcome, detail, advancing)) pendingWrong = null
            }

            Stage.asking, Stage.judging -> return
        }
    }

    /**
     * Runs work in the model's own scope, one at a time: the busy flag is
     * held until the work ends.
     */
    private fun act(work: suspend () -> Unit) {
        // A second action while one is running is dropped, not queued. busy is set before
        // launching, so quick repeated taps run the work once.
        if (busy) return
        busy = true
        // UNDISPATCHED runs the work on the caller's thread up to its first suspension. State set
        // before that point is visible as soon as act returns.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            BusyWork(work, this@SessionModel)()
        }
    }

    internal fun moment(moment: Moment) {
        _moments.tryEmit(moment)
    }

    /**
     * The word the learner wrote, other than [otherThan], if it is a known
     * word; null when it cannot be read.
     */
    internal fun wordWritten(text: String, otherThan: String): Word? = try {
        services.study.word(text, otherThan)
    } catch (_: Exception) { null }

    companion object {
        /** How many words are warmed up ahead. */
        private const val lookAhead = 4

        const val mentalSpellingKey = "mentalSpelling"

        /**
         * Opens a new session for today.
         *
         * @param onlyWordIds When given, the words the session is limited to.
         */
        suspend fun open(
            services: AppModel.Services,
            settings: SessionSettings,
            extraNewWords: Int = 0,
            onlyWordIds: List<String>? = null,
            now: Instant = Instant.now(),
            main: CoroutineDispatcher = Dispatchers.Main.immediate,
            io: CoroutineDispatcher = Dispatchers.IO,
            clock: () -> Instant = CurrentInstantA,
        ): SessionModel {
            val stored = services.study
            // Today, confusions and the plan are read in one io block, so the plan uses the same
            // today.
            val (today, confusions, planned) = withContext(io) { OpenSessionPlan(stored, now, onlyWordIds, extraNewWords)() }
            val model = SessionModel(
                services = services,
                settings = settings,
                session = StudySession(planned.plan),
                today = today,
                confusions = confusions,
                newWordLimit = planned.allowance.limit,
                main = main,
                io = io,
                clock = clock,
            )
            return start(model)
        }

        /** Opens a session on a plan made before, with no new word limit. */
        suspend fun open(
            services: AppModel.Services,
            settings: SessionSettings,
            plan: SessionPlan,
            now: Instant = Instant.now(),
            main: CoroutineDispatcher = Dispatchers.Main.immediate,
            io: CoroutineDispatcher = Dispatchers.IO,
            clock: () -> Instant = CurrentInstantA,
        ): SessionModel {
            val stored = services.study
            val (today, confusions) = withContext(io) { LearningDayAndConfusions(stored, now)() }
            val model = SessionModel(services, settings, StudySession(plan), today, confusions, null, main, io, clock)
            return start(model)
        }

        /** Shows the first card of a model just built. */
        private suspend fun start(model: SessionModel): SessionModel {
            // The first card runs on the model's main dispatcher and is not counted as done.
            withContext(model.main) { StartAdvance(model)() }
            return model
        }

        /** The outcome of a card answered right: good on a question, seen otherwise. */
        private fun right(card: StudyCard): StudyOutcome = if (card.isQuestion) StudyOutcome.Answered(Grade.good, false) else StudyOutcome.Seen

        /**
         * The start of [of] given as a hint: the characters shared with
         * [partingFrom] and one more, leaving at least the last two characters
         * out, but never less than one character.
         */
        fun prefix(of: String, partingFrom: String): String {
            val chars = of.characters()
            val other = partingFrom.characters()
            var shared = 0
            // Characters are compared after lowercase().nfc(), so case and how accents are
            // composed do not end the shared run.
            while (shared < chars.size && shared < other.size && nfc(chars[shared].lowercase()) == nfc(other[shared].lowercase())) shared++
            val end = maxOf(1, minOf(shared + 1, chars.size - 2))
            return chars.take(end).joinToString("")
        }
    }
}
