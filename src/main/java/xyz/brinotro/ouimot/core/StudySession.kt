package xyz.brinotro.ouimot.core

import xyz.brinotro.ouimot.core.ReviewRecord.Phase

/** Turns a day's plan into an ordered sequence of study cards, handed out one at a time. */
class StudySession private constructor(private val gaps: Gaps) {
    /** Spacing of the study protocol, counted in completed cards. */
    data class Gaps(
        val firstRecall: Int = 3,
        val secondRecall: Int = 5,
        val retry: Int = 3,
        val openNewWords: Int = 4,
    )

    private data class Waiting(val card: StudyCard, val readyAt: Int)

    private val introducedWords = mutableListOf<String>()
    private val missedWords = mutableListOf<String>()

    val introduced: List<String> get() = introducedWords.toList()
    val missed: List<String> get() = missedWords.toList()

    var current: StudyCard? = null
        private set
    var completed: Int = 0
        private set
    var answered: Int = 0
        private set
    var correct: Int = 0
        private set
    private var serial: Int = 0
    private var sinceIntroduction: Int = 0
    private var introduceEvery = 3

    private val words = hashMapOf<String, PlanWord>()
    private val reviews = mutableListOf<StudyCard>()
    private val newWords = mutableListOf<PlanWord>()
    private val waiting = mutableListOf<Waiting>()

    /** Words that have been introduced but not yet passed their first recall. */
    private val awaitingFirstRecall = hashSetOf<String>()
    private val recallCues = hashMapOf<String, Cue>()

    constructor(plan: SessionPlan, gaps: Gaps = Gaps()) : this(gaps) {
        // unfinished words were already introduced: they go straight to their first recall
        for (entry in plan.unfinished) {
            words[entry.id] = entry
            awaitingFirstRecall += entry.id
            // readyAt 0 makes these cards ready from the very first pick.
            waiting += Waiting(make(entry.id, StudyCard.Kind.Recall(Cue.text), Track.recognition, Phase.learn, false, StudyCard.Reason.firstRecall), 0)
        }
        // A group is used only when every member is due on the group's own track.
        val cardTrack = HashMap<String, Track>()
        // The first due card of a word decides its track.
        for (card in plan.due) cardTrack.putIfAbsent(card.word.id, card.track)
        val fit = plan.groups.filter { it.wordIds.size >= 2 && it.wordIds.all { w -> cardTrack[w] == it.track } }
        // each word belongs to the first fitting group that lists it
        val memberOf = HashMap<String, ContrastGroup>()
        for (group in fit) {
            for (wordId in group.wordIds) memberOf.putIfAbsent(wordId, group)
        }
        val emitted = mutableSetOf<String>()
        for (card in plan.due) {
            words[card.word.id] = card.word
            recallCues[card.word.id] = card.card.recallCue
            val group = memberOf[card.word.id]
            if (group != null) {
                // the whole group is asked once, as a single card keyed by its first word
                if (emitted.add(group.wordIds[0])) when (val form = group.form) {
                    is ContrastGroup.Form.Spell ->
                        reviews.add(make(group.wordIds[0], StudyCard.Kind.SpellSet(group.wordIds), Track.writing, Phase.learn, false, StudyCard.Reason.review))
                    is ContrastGroup.Form.Match ->
                        reviews.add(make(group.wordIds[0], StudyCard.Kind.Match(group.wordIds, form.distractor), Track.recognition, Phase.learn, false, StudyCard.Reason.review))
                }
                continue
            }
            reviews.add(make(card.word.id, question(card.track, card.card, card.word.clozeCount), card.track, Phase.learn, false, StudyCard.Reason.review))
        }
        // speaking starts are asked on the recognition track
        for (entry in plan.starts) {
            words[entry.word.id] = entry.word
            val kind = when (entry.track) {
                Track.recognition -> if (entry.placement) StudyCard.Kind.Choice(Cue.audio) else StudyCard.Kind.Recall(Cue.text)
                Track.cloze -> StudyCard.Kind.Cloze(0)
                Track.speaking -> StudyCard.Kind.Recall(Cue.text)
                Track.writing -> StudyCard.Kind.Write
            }
            // This uses entry.track, so a speaking start gets a recall card on the recognition
            // track.
            reviews.add(make(entry.word.id, kind, if (entry.track == Track.speaking) Track.recognition else entry.track, Phase.learn, entry.placement, StudyCard.Reason.startTrack))
        }
        newWords.addAll(plan.newWords)
        for (entry in plan.newWords) words[entry.id] = entry
    }

    companion object {
        fun question(track: Track, card: CardState, clozeCount: Int): StudyCard.Kind = when (track) {
            Track.writing -> StudyCard.Kind.Write
            // The cloze index cycles with the attempts, so attempts 5 with 3 clozes picks index 2.
            // A count of 0 always picks 0 instead of dividing by zero.
            Track.cloze -> StudyCard.Kind.Cloze((if (clozeCount > 0) card.attempts % clozeCount else 0))
            Track.recognition, Track.speaking -> {
                // every fourth attempt is a choice, alternating between text and audio cues
                if (card.attempts % 4 == 3) {
                    // Attempts 3 gives (3 + 1) / 4 = 1, which is odd, so a text cue. Attempts 7
                    // gives 2, so audio; attempts 11 gives 3, so text again.
                    StudyCard.Kind.Choice(if ((card.attempts + 1) / 4 % 2 == 1) Cue.text else Cue.audio)
                } else StudyCard.Kind.Recall(card.recallCue)
            }
        }
    }

    /**
     * The copy gets its own collections, so scheduling in one session leaves the other unchanged.
     */
    fun copy(): StudySession = StudySession(gaps).also { s ->
        s.words.putAll(words); s.reviews.addAll(reviews); s.newWords.addAll(newWords)
        s.waiting.addAll(waiting); s.awaitingFirstRecall.addAll(awaitingFirstRecall)
        s.recallCues.putAll(recallCues)
        s.serial = serial; s.sinceIntroduction = sinceIntroduction; s.introduceEvery = introduceEvery
        s.introducedWords.addAll(introducedWords); s.missedWords.addAll(missedWords)
        s.current = current; s.completed = completed; s.answered = answered; s.correct = correct
    }

    private fun make(wordId: String, kind: StudyCard.Kind, track: Track?, phase: Phase = Phase.learn, placement: Boolean = false, reason: StudyCard.Reason, stage: StudyCard.Reason? = null): StudyCard {
        // Ids start at 1 and only ever grow, which gives next() its oldest-first order.
        serial += 1
        // The stage defaults to the reason; retries pass the stage of the card they repeat.
        return StudyCard(serial, wordId, kind, track, phase, placement, reason, stage ?: reason)
    }

    private val canIntroduce: Boolean
        get() = newWords.isNotEmpty() && awaitingFirstRecall.size < gaps.openNewWords

    /** The current card, or the next one picked when there is none. */
    fun next(): StudyCard? {
        // Repeated calls return the same card until complete() clears it.
        if (current != null) return current
        current = when {
            // waiting cards whose gap has passed come first, oldest card first
            waiting.indices.any { waiting[it].readyAt <= completed } ->
                waiting.indices.filter { waiting[it].readyAt <= completed }
                    .minByOrNull { waiting[it].card.id }!!
                    .let { waiting.removeAt(it).card }
            canIntroduce && (reviews.isEmpty() || sinceIntroduction >= introduceEvery) ->
                make(newWords.removeAt(0).id, StudyCard.Kind.Introduce, null, Phase.learn, false, StudyCard.Reason.newWord)
            reviews.isNotEmpty() -> reviews.removeAt(0)
            // nothing else left: take the waiting card that becomes ready soonest
            else -> waiting.indices.minWithOrNull(compareBy({ waiting[it].readyAt }, { waiting[it].card.id }))
                ?.let { waiting.removeAt(it).card }
        }
        return current
    }

    fun isFinished(): Boolean = current == null && waiting.isEmpty() && reviews.isEmpty() && !canIntroduce

    /** Whether a card can be given right now without going ahead of a waiting card's gap. */
    internal val hasFiller: Boolean
        get() = reviews.isNotEmpty() || canIntroduce || waiting.any { it.readyAt <= completed }

    val remaining: Int
        get() {
            val card = current
            // Each new word counts as three cards still to come (introduction, first recall,
            // second recall), and each word awaiting its first recall still has a second recall
            // ahead. With 2 new words, 1 waiting card and 1 such word, the count is 6 + 1 + 1 = 8.
            val count = (if (card == null) 0 else 1) + waiting.size + reviews.size + newWords.size * 3 + awaitingFirstRecall.size
            // a placement card is already counted through its word awaiting the first recall
            return count - (if (card != null && card.wordId in awaitingFirstRecall && card.stage == StudyCard.Reason.placement) 1 else 0)
        }

    private fun wait(card: StudyCard, gap: Int) {
        waiting += Waiting(card, completed + gap)
    }

    private fun firstRecall(wordId: String) {
        wait(make(wordId, StudyCard.Kind.Recall(Cue.text), Track.recognition, Phase.learn, false, StudyCard.Reason.firstRecall), gaps.firstRecall)
    }

    /** Records the outcome of the current card and schedules what follows from it. */
    fun complete(outcome: StudyOutcome) {
        // Without a current card this does nothing.
        val card = current ?: return
        val setWords = card.setWords
        if (setWords != null) {
            // Every word of the set gets the same result, and only an unassisted good answer
            // counts as correct.
            completeSet(setWords.map { it to (outcome == StudyOutcome.Answered(Grade.good, assisted = false)) })
            return
        }
        // The current card is cleared first so that a placement card can take its place below.
        current = null
        completed += 1
        if (card.kind == StudyCard.Kind.Introduce) {
            sinceIntroduction = 0
            // new words alternate between every third and every fourth card
            introduceEvery = if (introduceEvery == 3) 4 else 3
            awaitingFirstRecall += card.wordId
            introducedWords += card.wordId
            if (outcome == StudyOutcome.ClaimedKnown) {
                // a word claimed as known is checked right away by a placement card
                current = make(card.wordId, if (words[card.wordId]?.writes == true) StudyCard.Kind.Write else StudyCard.Kind.Choice(Cue.text), if (words[card.wordId]?.writes == true) Track.writing else Track.recognition, Phase.learn, true, StudyCard.Reason.placement)
            } else {
                firstRecall(card.wordId)
            }
            return
        }
        // Outcomes other than Answered end the card without any follow-up card.
        sinceIntroduction += 1
        if (outcome is StudyOutcome.Answered) {
            answered += 1
            // an assisted answer counts as a miss on check and placement cards
            if (outcome.grade != Grade.good || (outcome.assisted && (card.phase == Phase.check || card.placement))) {
                if (card.wordId !in missedWords) missedWords += card.wordId
                if (card.stage == StudyCard.Reason.placement) {
                    // A failed placement falls back to the normal first recall, and the word stays
                    // awaiting it.
                    firstRecall(card.wordId)
                    return
                }
                // a missed choice is retried as a recall
                wait(make(card.wordId, if (card.kind is StudyCard.Kind.Choice) StudyCard.Kind.Recall(recallCues[card.wordId] ?: Cue.text) else card.kind, card.track, Phase.learn, false, StudyCard.Reason.retry, stage = card.stage), gaps.retry)
                return
            }
            correct += 1
            // This checks the stage rather than the reason, so retries of a first recall land here
            // too.
            if (card.stage == StudyCard.Reason.firstRecall) {
                awaitingFirstRecall.remove(card.wordId)
                // the second recall is a writing card for words that are written, an audio check otherwise
                if (words[card.wordId]?.writes ?: false) {
                    wait(make(card.wordId, StudyCard.Kind.Write, Track.writing, Phase.learn, false, StudyCard.Reason.secondRecall), gaps.secondRecall)
                } else {
                    wait(make(card.wordId, StudyCard.Kind.Recall(Cue.audio), Track.recognition, Phase.check, false, StudyCard.Reason.secondRecall), gaps.secondRecall)
                }
                return
            }
            if (card.stage == StudyCard.Reason.placement) {
                // A passed placement needs no recall cards.
                awaitingFirstRecall.remove(card.wordId)
                return
            }
        }
    }

    /** Records one result per word of the current set card; each missed word is retried on its own. */
    fun completeSet(results: List<Pair<String, Boolean>>) {
        val card = current ?: return
        // A card that is not a set card is left current and is not counted.
        if (card.setWords == null) return
        current = null
        completed += 1
        sinceIntroduction += 1
        results.forEach { (wordId, ok) ->
            answered += 1
            if (ok) {
                correct += 1
            } else {
                if (wordId !in missedWords) missedWords += wordId
                wait(
                    make(
                        wordId,
                        // a missed match word is retried as a recall, a missed spelling as a write
                        if (card.kind !is StudyCard.Kind.Match) StudyCard.Kind.Write
                        else StudyCard.Kind.Recall(recallCues[wordId] ?: Cue.text),
                        card.track, Phase.learn, false, StudyCard.Reason.retry, stage = StudyCard.Reason.review,
                    ),
                    gaps.retry,
                )
            }
        }
    }
}
