package xyz.brinotro.ouimot.study

import java.text.BreakIterator
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.format.ResolverStyle
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.sign
import kotlin.math.truncate

import xyz.brinotro.ouimot.content.Cloze
import xyz.brinotro.ouimot.content.ConfusableKind
import xyz.brinotro.ouimot.content.ContentStore
import xyz.brinotro.ouimot.content.GenderClue
import xyz.brinotro.ouimot.content.Word
import xyz.brinotro.ouimot.content.confusableNote
import xyz.brinotro.ouimot.content.confusablePartners
import xyz.brinotro.ouimot.content.genderClue
import xyz.brinotro.ouimot.content.memoryHook
import xyz.brinotro.ouimot.content.synonyms
import xyz.brinotro.ouimot.core.AnswerCheck
import xyz.brinotro.ouimot.core.AnswerKind
import xyz.brinotro.ouimot.core.ContrastGroup
import xyz.brinotro.ouimot.core.Cue
import xyz.brinotro.ouimot.core.DailyPlan
import xyz.brinotro.ouimot.core.DayLoad
import xyz.brinotro.ouimot.core.DueCard
import xyz.brinotro.ouimot.core.ExpectedAnswer
import xyz.brinotro.ouimot.core.Grade
import xyz.brinotro.ouimot.core.JSONValue
import xyz.brinotro.ouimot.core.LearningEvent
import xyz.brinotro.ouimot.core.NewWordAllowance
import xyz.brinotro.ouimot.core.NounGender
import xyz.brinotro.ouimot.core.Pace
import xyz.brinotro.ouimot.core.PlanWord
import xyz.brinotro.ouimot.core.ReviewRecord
import xyz.brinotro.ouimot.core.SessionPlan
import xyz.brinotro.ouimot.core.StudyCard
import xyz.brinotro.ouimot.core.StudyOutcome
import xyz.brinotro.ouimot.core.trimmingWhitespaces
import xyz.brinotro.ouimot.core.nfc
import xyz.brinotro.ouimot.core.Track
import xyz.brinotro.ouimot.core.TrackStart
import xyz.brinotro.ouimot.core.WordState
import xyz.brinotro.ouimot.rules.RulesEngine
import xyz.brinotro.ouimot.store.StoredEvent
import xyz.brinotro.ouimot.store.UserStore

/** Plans study sessions, supplies card material and records answers, from the content and the
 *  learner's store. */
class StudyService(
    val content: ContentStore,
    val store: UserStore,
    val rules: RulesEngine, val contrast: ContrastPolicy = ContrastPolicy(),
) {
    /** The pace setting, read from the store; a cram without a finish date runs as intense. */
    fun pace(): Pace {
        val raw = store.setting("pace")?.intValue
        val current = raw?.let { Pace(it) } ?: Pace.standard
        return if (current == Pace.cram && store.setting("finish_date")?.stringValue == null) Pace.intense
        else current
    }

    /** The learning day of the exam date setting. */
    fun examDay(timeZone: TimeZone): Int? = day("exam_date", timeZone)

    /** The learning day of the cram's finish date setting. */
    fun finishDay(timeZone: TimeZone): Int? = day("finish_date", timeZone)

    /** The cram's last day: the finish date, or a week before an upcoming exam when that comes
     *  first. */
    private fun lastCramDay(today: Int, timeZone: TimeZone): CramEnd? {
        val finish = finishDay(timeZone) ?: return null
        val exam = examDay(timeZone)
        if (exam != null && exam >= today) {
            // An exam already past is ignored. With a finish on day 100 and an exam on day 104,
            // the cram ends on day 97 and is marked cut short.
            val reviewBy = exam - 7
            if (reviewBy < finish) return CramEnd(day = reviewBy, cutShortByExam = true)
        }
        return CramEnd(day = finish, cutShortByExam = false)
    }

    /** How a cram stands today, or null outside a cram or without a finish date. */
    fun cramOutlook(now: Instant, timeZone: TimeZone = TimeZone.getDefault()): CramOutlook? {
        val today = learningDay(now, timeZone)
        if (pace() != Pace.cram) return null
        val end = lastCramDay(today, timeZone) ?: return null
        val started = store.wordIdsStarted()
        val pool = wordOrder.count { it !in started }
        val introduced = store.wordIdsIntroduced(today).size
        // Cut short by the exam, the window may be empty; otherwise it lasts at least a day.
        val days = if (end.cutShortByExam) maxOf(0, end.day - today + 1)
                   else maxOf(1, end.day - today + 1)
        // An empty window gets a target of 0, so `cramTarget` is never asked to spread words over
        // zero days.
        val target = if (days == 0) 0
                     else DailyPlan.cramTarget(pool, introduced, days)
        return CramOutlook(
            pool,
            days,
            target,
            target * days >= introduced + pool,
            end.cutShortByExam,
            DailyPlan.cramPeakMinutes(target, days),
        )
    }

    // Parses a `yyyy-MM-dd` setting at noon in the given zone.
    private fun day(ofSetting: String, timeZone: TimeZone): Int? {
        val raw = store.setting(ofSetting)?.stringValue ?: return null
        val instant = try {
            // The setting holds only a date; the time is appended because the strict formatter
            // requires one. Malformed text or an impossible day-of-month gives null.
            LocalDateTime.parse("$raw 12:00", settingDate)
                .atZone(timeZone.toZoneId()).toInstant()
        } catch (e: DateTimeParseException) {
            return null
        }
        return learningDay(instant, timeZone)
    }

    /** The rules engine's learning day for `now`. */
    private fun learningDay(now: Instant, timeZone: TimeZone): Int =
        rules.learningDay(RulesEngine.milliseconds(now), timeZone)

    /** Word ids in vocabulary order. */
    private val wordOrder: List<String>

    /** Ids of core words, in vocabulary order. */
    private val coreWordIds: List<String>

    /** Normalized written form → word ids, built once in `init`. A form two words share maps to
     *  both, in order. */
    private val wordsByForm: Map<String, List<String>>

    /** Topics of at most `narrowTopicLimit` words. */
    private val narrowTopics: Set<String>

    init {
        narrowTopics = content.topicSizes()
            .filterValues { it <= narrowTopicLimit }
            .keys
        val ids = content.wordIdsInOrder()
        wordOrder = ids.map { it.id }
        coreWordIds = ids.filter { it.isCore }.map { it.id }
        // Forms are normalized and de-duplicated per word, so a word is listed once under each
        // key. Forms that normalize to empty are dropped.
        wordsByForm = content.wordForms()
            .flatMap { (id, forms) ->
                forms.mapTo(LinkedHashSet(), AnswerCheck::normalize)
                    .filter { it.isNotEmpty() }
                    .map { it to id }
            }
            .groupBy({ it.first }, { it.second })
    }

    /** The packs, old packs and words the learner chose to write, read from `writing.` settings. */
    private fun writingChoices(): WritingChoices {
        // Only settings whose value is exactly `true` count as chosen.
        val chosen = store.settings("writing.")
            .filter { it.value == JSONValue.Bool(true) }
            .keys
        val setSlugs = chosen.mapNotNullTo(HashSet()) {
            if (it.startsWith("writing.set.")) it.removePrefix("writing.set.") else null
        }
        val numbers: Set<Int> = if (setSlugs.isEmpty()) emptySet()
        else content.packs()
            .filter { it.slug in setSlugs }
            .mapTo(HashSet()) { it.number }

        val old = chosen.mapNotNullTo(HashSet()) {
            // Suffixes that are not whole numbers are ignored.
            if (it.startsWith("writing.pack.")) it.removePrefix("writing.pack.").toIntOrNull() else null
        }
        // Individual words chosen for writing.
        val words = chosen.mapNotNullTo(HashSet()) {
            if (it.startsWith("writing.word.")) it.removePrefix("writing.word.") else null
        }
        return WritingChoices(numbers, old, words)
    }

    private data class WritingChoices(
        val packs: Set<Int>,
        val oldPacks: Set<Int>,
        val words: Set<String>,
    )

    /** Resolves each word's plan data: whether it is written, its narrow topic, and how many
     *  cloze sentences it has. */
    private fun planWords(words: List<Word>): Map<String, PlanWord> {
        val picked = writingChoices()
        // A cram writes every word.
        val cram = pace() == Pace.cram
        val clozeCounts = content.clozeCounts(words.map { it.id })
        /**
         * With duplicate word ids the last one wins. A topic is kept only if it is narrow;
         * otherwise it is the empty string.
         */
        return words.associate { noun ->
            noun.id to PlanWord(
                noun.id,
                cram || noun.isCore || noun.pack in picked.packs
                    || oldPack(noun.seq) in picked.oldPacks || noun.id in picked.words,
                if (noun.topic in narrowTopics) noun.topic else "",
                noun.pos,
                clozeCounts[noun.id] ?: 0,
            )
        }
    }

    /**
     * Builds today's session: due cards, words awaiting a first question, track starts, new words
     * and, with `confusions`, contrast groups. It also returns the new-word allowance.
     */
    fun plan(
        now: Instant,
        timeZone: TimeZone = TimeZone.getDefault(),
        extraNewWords: Int = 0,
        confusions: Confusions? = null,
    ): Planned {
        val today = learningDay(now, timeZone)
        val nowMilliseconds = RulesEngine.milliseconds(now)
        val chosenPace = pace()
        // Read once: used by the countdown and by the day's load.
        val examDay = this.examDay(timeZone)
        val targets = store.wordsPossiblyDue(today)
        val planned = planWords(content.words(targets.map { it.wordId }))
        val candidates = targets.mapNotNull { target ->
            val noun = planned[target.wordId] ?: return@mapNotNull null
            // Recognition is always offered. Writing is offered only for words that write, and
            // cloze only for words with at least one sentence.
            val tracks = buildList {
                add(Track.recognition)
                if (noun.writes) add(Track.writing)
                if (noun.clozeCount > 0) add(Track.cloze)
            }
            RulesEngine.Candidate(
                target.wordId,
                target.json,
                tracks.map(Track::rawValue),
            )
        }
        val states = targets.associate { it.wordId to WordState(it.json) }
        val chosen = rules.chooseTracks(candidates, today, nowMilliseconds.toDouble())
        val due = chosen.mapNotNullTo(ArrayList()) { candidate ->
            val noun = planned[candidate.wordId] ?: return@mapNotNullTo null
            val track = Track(candidate.track) ?: return@mapNotNullTo null
            val state = states[candidate.wordId] ?: return@mapNotNullTo null
            val card = state.card(track) ?: return@mapNotNullTo null
            // A card whose last review is later than `now` is not offered as due.
            if (card.lastReviewAt > nowMilliseconds) return@mapNotNullTo null
            DueCard(noun, track, card)
        }
        // Each word appears at most once in the session. The order of the steps below sets
        // precedence: due cards first, then words awaiting a first question, recognition starts,
        // writing starts, cloze starts, and finally cards pulled forward before the exam.
        val threadsUsed = due.mapTo(HashSet()) { it.word.id }
        val dueCount = due.size
        // Words still waiting for their first question, unless already due.
        val interruptions = store.wordIdsAwaitingFirstQuestion().filterNot { it in threadsUsed }
        val interrupted = planWords(content.words(interruptions))
        val unfinished = interruptions.mapNotNull { interrupted[it] }
        // Added only after `unfinished` is built, so those words cannot also be started.
        threadsUsed += interruptions
        val starts = mutableListOf<TrackStart>()
        planStart(
            today,
            threadsUsed,
            starts,
            Track.recognition,
            Track.writing,
            0,
            true,
            null,
            chosenPace.trackStartsPerDay,
        )
        // Outside a cram, writing and cloze start only among core words and the learner's
        // chosen writing words; a cram opens the whole vocabulary.
        val openVocabulary = if (chosenPace != Pace.cram) {
            val choices = writingChoices()
            val ids = ArrayList(coreWordIds)
            ids += choices.words
            // Sets are unordered; sorting keeps the order of the id list stable.
            choices.packs.sorted().forEach { number -> ids += content.words(number).map { it.id } }
            choices.oldPacks.sorted().forEach { number ->
                if (number >= 1) ids += content.words((number - 1) * 50, 50).map { it.id }
            }
            ids
        } else null
        planStart(
            today,
            threadsUsed,
            starts,
            Track.writing,
            Track.recognition,
            0,
            false,
            openVocabulary,
            chosenPace.trackStartsPerDay,
        )
        // Cloze starts follow writing with a 7-day interval, `clozeStartsPerDay` a day.
        planStart(
            today,
            threadsUsed,
            starts,
            Track.cloze,
            Track.writing,
            7,
            false,
            openVocabulary,
            clozeStartsPerDay,
        )
        // Within two weeks of the exam, cards due after it are pulled forward into today.
        if (examDay != null && examDay >= today && examDay - today < 14) {
            val horizonStart = examDay - 14
            val reviewedByAdvance = store.countOfWordsDueAfter(examDay, horizonStart)
            val reviewedByExamDay = store.countOfWordsDueAfter(examDay, null, today)
            val remainingDays = examDay - today + 1
            val paceOverLap = maxOf(
                0,
                // Rounds the daily share up.
                (reviewedByAdvance + reviewedByExamDay + remainingDays - 1) / remainingDays - reviewedByExamDay,
            )
            val intervening =
                store.cardsDueAfter(examDay, horizonStart, threadsUsed.size + paceOverLap)
                    .filter { card -> card.wordId !in threadsUsed }.take(paceOverLap)
            val cardStates = store.states(intervening.map { it.wordId })
            val dueWords = planWords(content.words(intervening.map { it.wordId }))
            for (card in intervening) {
                val noun = dueWords[card.wordId] ?: continue
                val state = cardStates[card.wordId] ?: continue
                val reviewState = state.card(card.track) ?: continue
                due += DueCard(noun, card.track, reviewState)
                threadsUsed += card.wordId
            }
        }
        val introducedToday = store.wordIdsIntroduced(today)
        // Covers the seven days before today and keeps only days with reviews.
        val week = store.stats(today - 7, today - 1).filter { it.reviews > 0 }
        val weekActivity = store.stats(today, today)
        val startedVocabulary = store.wordIdsStarted()
        // The `DayLoad` defaults stay unless this is a cram with a finish date.
        var wordsLeft = DayLoad().wordsLeft
        var daysLeft = DayLoad().daysLeft
        if (chosenPace == Pace.cram) {
            lastCramDay(today, timeZone)?.let { end ->
                wordsLeft = wordOrder.count { it !in startedVocabulary }
                daysLeft = maxOf(1, end.day - today + 1)
            }
        }
        val load = DayLoad(
            introducedToday.size,
            dueCount,
            weekActivity.firstOrNull()?.reviews ?: 0,
            week.map(UserStore.DayStats::reviews),
            secondsPerReview(week),
            examDay?.minus(today),
            store.answerCountOnWordsIntroduced(today),
            wordsLeft,
            daysLeft,
        )
        val allowance = DailyPlan.newWords(chosenPace, load)
        val limitIsHard = allowance.limit == NewWordAllowance.Limit.examSoon ||
            allowance.limit == NewWordAllowance.Limit.paused
        // The hard limits, exam soon and paused, ignore `extraNewWords`.
        val limit = allowance.count + if (limitIsHard) 0 else extraNewWords
        var newWords: List<PlanWord> = emptyList()
        if (limit > 0) {
            val introduced = planWords(content.words(introducedToday))
            // Words introduced within the last `newWordGapDays` days.
            val recentlyIntroduced = HashSet(introducedToday)
            // The gap is at least one day, and the window never reaches below day 0. Today is
            // already in the set. For example, a gap of 3 on day 10 adds days 8 and 9.
            for (day in maxOf(0, today - maxOf(1, contrast.newWordGapDays) + 1) until today) {
                recentlyIntroduced.addAll(store.wordIdsIntroduced(day))
            }
            val unseen = wordOrder.asSequence()
                .filterNot { it in startedVocabulary }
            // Starts at three times the limit plus 20, then grows fourfold. For example, a limit
            // of 10 reads 50, then 200, then 800 unseen ids.
            var horizon = limit * 3 + 20
            while (true) {
                // The lazy sequence is read again from its start on each pass, so earlier
                // candidates are reconsidered in the wider window.
                val candidateIds = unseen.take(horizon).toList()
                val candidateWords = planWords(content.words(candidateIds))
                val partners = content.confusablePartners(
                    candidateIds, contrast.separateKinds,
                )
                newWords = DailyPlan.chooseNewWords(
                    candidateIds.mapNotNull { candidateWords[it] },
                    introducedToday.mapNotNull { introduced[it] },
                    limit,
                    chosenPace == Pace.cram && candidateIds.size < horizon,
                    partners,
                    recentlyIntroduced,
                )
                // Widen the window until enough words are chosen or the vocabulary runs out.
                if (newWords.size == limit || candidateIds.size < horizon) break
                horizon *= 4
            }
        }
        // Contrast groups are built only when personal confusions are given.
        val contrasts = confusions?.let { contrastGroups(due, it) } ?: emptyList()
        return Planned(
            SessionPlan(due.toList(), unfinished, starts.toList(), newWords, contrasts),
            allowance,
        )
    }

    /** Appends words ready to start `track` to `starts`, within today's budget, and marks them
     *  used. */
    private fun planStart(
        today: Int,
        threadsUsed: MutableSet<String>,
        starts: MutableList<TrackStart>,
        track: Track,
        after: Track,
        interval: Int,
        excludeOnHold: Boolean,
        among: List<String>?,
        startsPerDay: Int,
    ) {
        val started = store.countOfTracksStarted(track, today)
        val budget = startsPerDay - started
        val candidates = store.wordIdsReadyToStart(
            track,
            after,
            interval,
            excludeOnHold,
            today,
            among,
            threadsUsed,
            budget,
        )
        val candidateWords = planWords(content.words(candidates))
        for (wordId in candidates) {
            val noun = candidateWords[wordId] ?: continue
            // A cloze start is skipped for a word without sentences.
            if (track == Track.cloze && noun.clozeCount <= 0) continue
            starts += TrackStart(noun, track, excludeOnHold)
            threadsUsed += wordId
        }
    }

    /** Groups due writing cards into spelling contrasts and due recognition cards into matching
     *  contrasts, linked by confusable partners and the learner's own confusions. */
    fun contrastGroups(due: List<DueCard>, personal: Confusions): List<ContrastGroup> {
        val writing = due.filter { it.track == Track.writing }.map { it.word.id }
        val recognition = due.filter { it.track == Track.recognition }.map { it.word.id }
        // At least two cards on one track are needed to form a group.
        if (writing.size < 2 && recognition.size < 2) return emptyList()
        if (contrast.maxGroup < 2) return emptyList()
        val groups = mutableListOf<ContrastGroup>()
        if (writing.size >= 2) {
            val match = content.confusablePartners(writing, contrast.spellKinds)
            val trains = content.confusablePartners(writing, setOf(ConfusableKind.synonym))
            val words = firstOfEachId(content.words(writing))
            // A word missing from the content falls back to its id, so it matches only itself.
            val sense = { id: String -> words[id]?.let { firstSense(it.zh).nfc() } ?: id }
            // Words with the same first meaning, or that are synonym partners, are kept out of the
            // same spelling group.
            group(writing, match, personal) { a, b ->
                sense(a) == sense(b) || b in (trains[a] ?: emptySet())
            }.forEach {
                groups += ContrastGroup(ContrastGroup.Form.Spell, it)
            }
        }
        if (recognition.size < 2) return groups
        val spell = content.confusablePartners(recognition, setOf(ConfusableKind.form, ConfusableKind.family))
        val trains = content.confusablePartners(recognition, setOf(ConfusableKind.synonym, ConfusableKind.near))
        val siblings = content.confusablePartners(recognition, setOf(ConfusableKind.synonym))
        val match = content.confusablePartners(recognition, contrast.matchKinds)
        // Spelling partners are included so their meanings and seq can be looked up when choosing
        // a foil.
        val parents = spell.values.flatten().toMutableSet().apply { addAll(recognition) }
        val words = firstOfEachId(content.words(parents.toList()))
        val started = store.wordIdsStarted()
        val sense = { id: String -> words[id]?.let { firstSense(it.zh).nfc() } ?: id }
        val alreadyTrained = recognition.toSet()
        group(recognition, match, personal) { a, b ->
            sense(a) == sense(b) || b in (siblings[a] ?: emptySet())
        }.forEach { triple ->
            val pictured = triple.mapTo(HashSet()) { sense(it) }
            val close = triple.flatMapTo(HashSet()) { trains[it] ?: emptySet() }
            // Foil candidates: spelling partners outside today's recognition cards and their near meanings.
            val partners = triple.flatMapTo(LinkedHashSet()) { spell[it] ?: emptySet() }
                .filterNot { it in alreadyTrained || it in close }
            // The foil must be started and must mean something other than every group member. Ties
            // break by lowest seq, then by id.
            val foil = partners.filter { it in started && sense(it) !in pictured }
                .minWithOrNull(compareBy<String>({ words[it]?.seq ?: Int.MAX_VALUE }, { it }))
            // A pair without a foil is dropped.
            if (triple.size > 2 || foil != null)
                groups += ContrastGroup(ContrastGroup.Form.Match(foil), triple)
        }
        return groups
    }

    /** First occurrence of each id. */
    private fun firstOfEachId(words: List<Word>): Map<String, Word> {
        val c = mutableMapOf<String, Word>()
        for (word in words) c.putIfAbsent(word.id, word)
        return c
    }

    /** Groups ids in order: each group takes later ids, up to `maxGroup`, that are linked to every
     *  member by partners or personal confusions and not kept `apart`. */
    private fun group(
        ids: List<String>,
        partners: Map<String, Set<String>>,
        personal: Confusions,
        apart: (String, String) -> Boolean = { _, _ -> false },
    ): List<List<String>> {
        val rank = HashMap<String, Int>()
        // With duplicate ids, the earliest position is the rank.
        for ((i, id) in ids.withIndex()) rank.putIfAbsent(id, i)
        val used = HashSet<String>()
        val groups = mutableListOf<List<String>>()
        for (id in ids) {
            if (id in used) continue
            val group = arrayListOf(id)
            // Candidates are linked ids present in `ids`, not yet used and not `id` itself, taken
            // in their `ids` order.
            val candidates = (partners.linked(personal, id).filter { it in rank }
                .filterNot { it in used } - id)
                .sortedBy { rank[it]!! }
            for (next in candidates) {
                if (group.size >= contrast.maxGroup) break
                // Greedy: a candidate joins only if it is linked, in either direction, to every
                // member already taken. Because of this, candidate order decides which ids end up
                // together.
                val fits = group.all {
                    !apart(it, next) &&
                        (next in partners.linked(personal, it) || it in partners.linked(personal,
                            next))
                }
                if (fits) group.add(next)
            }
            // A lone id is not marked used, so a later id may still take it into its group.
            if (group.size >= 2) {
                used.addAll(group)
                groups.add(group)
            }
        }
        return groups
    }

    private fun Map<String, Set<String>>.linked(personal: Confusions, id: String): Set<String> =
        (this[id] ?: emptySet()) + personal.of(id).map { it.wordId }

    /** Plans only the given new words, within today's allowance; exam-soon and paused limits
     *  allow none. */
    fun plan(
        now: Instant, timeZone: TimeZone = TimeZone.getDefault(), onlyNewWords: List<String>,
    ): Planned {
        // Runs the full plan only to read its allowance.
        val allowance = plan(now, timeZone).allowance
        return if (allowance.limit == NewWordAllowance.Limit.examSoon ||
            allowance.limit == NewWordAllowance.Limit.paused
        ) {
            // Exam-soon and paused limits give an empty plan with a count of 0.
            Planned(SessionPlan(), NewWordAllowance(0, allowance.limit))
        } else {
            val untouched = store.wordIdsStarted()
            // Started words are dropped, and repeats are reduced to their first occurrence.
            val ids = onlyNewWords.filter { it !in untouched }.distinct()
            val planned = planWords(content.words(ids))
            val todo = ids.mapNotNull { planned[it] }
            Planned(
                SessionPlan(newWords = todo),
                NewWordAllowance(todo.size, null),
            )
        }
    }

    /** Today's review and new-word counts, estimated minutes, and progress. */
    fun overview(now: Instant, timeZone: TimeZone = TimeZone.getDefault()): TodayOverview {
        val today = learningDay(now, timeZone)
        val (session, allowance) = plan(now, timeZone)
        // Counts words awaiting a first question and track starts as reviews.
        val reviews = session.due.size + session.unfinished.size +
            session.starts.size
        val fresh = session.newWords.size
        val limit = allowance.limit
        val week = store.stats(today - 7, today - 1).filter { it.reviews > 0 }
        val minutes = DailyPlan.estimatedMinutes(reviews, fresh, secondsPerReview(week))
        val todayActivity = store.stats(today, today).firstOrNull()
        val reviewedToday =
            todayActivity != null && (todayActivity.reviews > 0 || todayActivity.newWords > 0)
        return TodayOverview(
            reviews,
            fresh,
            limit,
            minutes,
            reviewedToday,
            rememberedWords(today),
            this.examDay(timeZone)?.minus(today)?.takeIf { it >= 0 },
            cramOutlook(now, timeZone),
        )
    }

    /** Sum over words of their best recall probability across graduated recognition and writing
     *  cards, rounded half away from zero. */
    fun rememberedWords(today: Int): Int {
        val best = mutableMapOf<String, Double>()
        for (track in listOf(Track.recognition, Track.writing)) {
            val cards = store.graduatedCards(track)
            val rp = rules.recallProbabilities(
                cards.map { it.stability to it.lastReviewDay },
                today,
            )
            // Keeps each word's highest probability across both tracks. Words without graduated
            // cards add nothing.
            cards.zip(rp) { c, r -> best[c.wordId] = maxOf(best[c.wordId] ?: 0.0, r) }
        }
        // For example, 2.5 rounds to 3 and 2.49 rounds to 2.
        return swiftRounded(best.values.sum()).toInt()
    }

    /** Everything a card needs to be drawn. */
    fun material(card: StudyCard, today: Int): CardMaterial {
        val noun = (content.word(card.wordId)
            ?: throw StudyError("word ${card.wordId} is not in the vocabulary"))
        var answer: ExpectedAnswer? = null
        var hint: GenderClue? = null
        var synonyms: List<Word> = emptyList()
        var sentence: Cloze? = null
        val choices = when (val outcome = card.kind) {
            is StudyCard.Kind.Cloze -> {
                val written = content.clozes(noun.id)
                // Falls back to the first sentence when none has the card's position. With no
                // sentences, `answer` stays null.
                sentence = written.find { it.position == outcome.position } ?: written.firstOrNull()
                sentence?.let {
                    answer = ExpectedAnswer(listOf(it.answer) + it.accepted)
                }
                emptyList()
            }
            StudyCard.Kind.Write -> {
                val all = content.synonyms(noun.id)
                answer = expectedAnswer(noun, all)
                hint = content.genderClue(noun)
                // Only synonyms the learner has started.
                synonyms = all.filter { store.state(it.id) != null }
                emptyList()
            }
            is StudyCard.Kind.Choice -> this.choices(noun, today)
            StudyCard.Kind.Introduce, is StudyCard.Kind.Recall, is StudyCard.Kind.SpellSet,
            is StudyCard.Kind.Match -> emptyList()
        }
        val note = store.note(noun.id, "mnemonic")
        val noteText = if (note != null && note.enabled) note.text else null
        return CardMaterial(
            noun, content.illustration(noun),
            content.pronunciation(noun.id),
            sentence, choices, answer,
            noteText, content.memoryHook(noun.id), hint,
            synonyms, setMaterial(card, today),
        )
    }

    /** The members, pair notes and match tiles of a multi-word card, or null for a single-word
     *  card. */
    private fun setMaterial(card: StudyCard, today: Int): SetMaterial? {
        val ids = card.setWords ?: return null
        val words = content.words(ids)
        // Synonyms outside the set: all of them widen the answer, started ones are listed.
        val members = words.mapTo(ArrayList()) { noun ->
            val all = content.synonyms(noun.id)
            // Synonyms that are themselves in the set are neither listed nor accepted.
            val reached = all.filter { it.id !in ids && store.state(it.id) != null }
            val answer = expectedAnswer(noun, all.filter { it.id !in ids })
            SetMember(
                noun,
                answer,
                content.pronunciation(noun.id),
                reached,
            )
        }
        // Notes for each confusable pair in the set.
        val notes = words.withIndex().flatMap { (i, first) ->
            words.subList(i + 1, words.size).mapNotNull { second ->
                val note = content.confusableNote(first.id, second.id) ?: return@mapNotNull null
                SetNote(first, second, note)
            }
        }
        val choices = mutableListOf<Choice>()
        var distractor: Word? = null
        // A Match card's tiles: the set's words plus an optional distractor, shuffled.
        val kind = card.kind
        if (kind is StudyCard.Kind.Match) {
            for (noun in words) choices += Choice(noun.id, noun.zh, true)
            distractor = kind.distractor?.let(content::word)
            distractor?.let { choices += Choice(it.id, it.zh, false) }
            // One generator for both shuffles.
            val rng = SeededGenerator(seed(words.firstOrNull()?.seq ?: 0, today))
            choices.shuffle(rng)
            members.shuffle(rng)
        }
        return SetMaterial(members, notes, choices, distractor)
    }

    /** Up to three neighbouring meanings plus the word's own, shuffled with a seed from the word
     *  and `salt`. */
    internal fun choices(word: Word, salt: Int): List<Choice> {
        val rng = SeededGenerator(seed(word.seq, salt))
        // Skip neighbours whose meaning reads the same as one already taken.
        val seen = hashSetOf(word.zh.nfc())
        val distractors = content.neighbours(word, 12)
            .filter { seen.add(it.zh.nfc()) }
            .toMutableList()
            .also { it.shuffle(rng) }
            .take(3)
        val options = (distractors.map { Choice(it.id, it.zh, false) } +
            Choice(word.id, word.zh, true)).toMutableList()
        options.shuffle(rng)
        return options
    }

    /** The word, other than `otherThan`, that `writtenAs` spells. */
    fun word(writtenAs: String, otherThan: String): Word? =
        wordId(writtenAs, otherThan)?.let { content.word(it) }

    /** The first word id, other than `otherThan`, written as `writtenAs`, also trying it
     *  without its article. Uses `AnswerCheck` normalisation. */
    private fun wordId(writtenAs: String, otherThan: String): String? {
        val key = AnswerCheck.normalize(writtenAs)
        // The full form is tried before the form without its article. `withoutArticle` may give
        // null, which is skipped.
        for (candidate in listOfNotNull(key, AnswerCheck.withoutArticle(key))) {
            wordsByForm[candidate]?.firstOrNull { it != otherThan }?.let { return it }
        }
        return null
    }

    /** Confusions replayed from the learner's mistyped answers. */
    fun confusions(): Confusions = Confusions().also { confusions ->
        for ((of, writtenAs) in store.mistypedAnswers()) {
            // A mistyped answer that spells no other word is ignored.
            val partner = wordId(writtenAs, of) ?: continue
            confusions.add(of, partner)
        }
    }

    /** Records an answer as a review, or a seen introduction as an introduction, and returns the
     *  stored events. */
    fun record(
        card: StudyCard,
        outcome: StudyOutcome,
        detail: AnswerDetail = AnswerDetail(),
        now: Instant,
        timeZone: TimeZone = TimeZone.getDefault(),
    ): List<StoredEvent> {
        return when (outcome) {
            // Seen and claimed-known outcomes store an event only for introduction cards.
            StudyOutcome.Seen, StudyOutcome.ClaimedKnown -> if (card.kind == StudyCard.Kind.Introduce)
                listOf(store.record(LearningEvent.Introduced(card.wordId), now, timeZone))
            else emptyList()
            is StudyOutcome.Answered -> {
                // An answered card without a track stores nothing.
                val track = card.track ?: return emptyList()
                // How the answer was given.
                fun churn(): AnswerKind = when (card.kind) {
                    is StudyCard.Kind.Recall, StudyCard.Kind.Introduce -> AnswerKind.selfGraded
                    is StudyCard.Kind.Choice, is StudyCard.Kind.Match -> AnswerKind.choice
                    StudyCard.Kind.Write, is StudyCard.Kind.Cloze, is StudyCard.Kind.SpellSet ->
                        if (detail.selfGraded) AnswerKind.selfGraded else AnswerKind.typed
                }
                val answer = when {
                    // Giving up overrides how the card was answered.
                    detail.gaveUp -> AnswerKind.gaveUp
                    else -> churn()
                }
                val position = (card.kind as? StudyCard.Kind.Cloze)?.position
                // When the learner accepted the answer, the grade is always again, and the review
                // goes through `recordCorrected`.
                val grade = if (detail.acceptedByLearner) Grade.again else outcome.grade
                val record = ReviewRecord(
                    track,
                    grade,
                    card.phase,
                    card.placement,
                    card.cue,
                    answer,
                    detail.hints,
                    detail.input,
                    detail.match?.rawValue,
                    position,
                    detail.faults,
                    detail.synonyms,
                    detail.shownAt?.let { RulesEngine.milliseconds(it) },
                    detail.duration?.let { milliseconds(it) }
                        ?: detail.shownAt?.let { milliseconds(seconds(it, now)) },
                    detail.session,
                )
                when {
                    detail.acceptedByLearner -> store.recordCorrected(card.wordId, record, now, timeZone)
                    else -> listOf(store.record(LearningEvent.Review(card.wordId, record), now, timeZone))
                }
            }
        }
    }

    /** Records a dictionary lookup as an exposure. */
    fun recordLookup(wordId: String, now: Instant, timeZone: TimeZone = TimeZone.getDefault()) {
        store.record(LearningEvent.Exposure(wordId, "dictionary"), now, timeZone)
    }

    companion object {
        /** New cloze starts allowed per day. */
        const val clozeStartsPerDay = 5

        /** Topics with at most this many words count as narrow. */
        const val narrowTopicLimit = 300

        private const val vowels = "aeiouàâäéèêëîïôöûùüœ"

        /** Must match the written `yyyy-MM-dd HH:mm` format exactly: a date-only string does not parse. */
        private val settingDate: DateTimeFormatter =
            DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm", Locale.ROOT)
                .withResolverStyle(ResolverStyle.STRICT)

        /** The 50-word old pack a word's sequence number falls in, from 1. */
        private fun oldPack(seq: Int): Int = (seq - 1) / 50 + 1

        /** Seed for the shuffles of a word's cards. */
        private fun seed(seq: Int, salt: Int): ULong =
            (seq * 2_654_435_761L + salt * 40_503L).toULong()

        /**
         * Negative values become 0. `toInt` truncates and saturates at the Int limits.
         */
        private fun milliseconds(seconds: Double): Int = maxOf(0, (seconds * 1000.0).toInt())

        private fun seconds(from: Instant, to: Instant): Double {
            val duration = Duration.between(from, to)
            return duration.seconds + duration.nano / 1e9
        }

        /** Average seconds per review over the week, 8 with under 50 reviews, kept within 4–20. */
        internal fun secondsPerReview(week: List<UserStore.DayStats>): Double {
            val reviews = week.sumOf { it.reviews }
            // For example, 60 reviews over 600 000 ms give 10 s, while 100 reviews over 200 000 ms
            // give 2 s, which is raised to 4.
            if (reviews < 50) return 8.0
            var studyMs = 0L
            for (stats in week) studyMs += stats.studyMs.toLong()
            return minOf(maxOf(studyMs / 1000.0 / reviews, 4.0), 20.0)
        }

        /** The first meaning in a gloss: leading parenthesised notes dropped, cut at the first
         *  semicolon or comma. */
        internal fun firstSense(zh: String): String {
            var s = zh.trimmingWhitespaces()
            // Drops leading notes in full-width or ASCII brackets. An unclosed bracket stops the
            // loop. For example, "(fam.) apple; fruit" gives "apple".
            while (s.isNotEmpty() && s[0] in "\uff08(") {
                val close = s.indexOfFirst { it in "\uff09)" }
                if (close < 0) break
                s = s.substring(close + 1).trimmingWhitespaces()
            }
            // Cuts at a full-width or ASCII semicolon or comma.
            val cut = s.indexOfFirst { it in "\uff1b;\uff0c," }
            return s.substring(0, if (cut < 0) s.length else cut).trimmingWhitespaces()
        }

        /** The card for one member of a set card: a choice on a match card, else a writing card. */
        fun memberCard(of: StudyCard, wordId: String): StudyCard {
            // The member card keeps the set card's id, track, phase and reason.
            val kind = if (of.kind is StudyCard.Kind.Match) StudyCard.Kind.Choice(Cue.text)
            else StudyCard.Kind.Write
            return StudyCard(of.id, wordId, kind, of.track, of.phase, reason = of.reason)
        }

        /** Everything typing `word` may accept, with noun details when it is a noun. */
        fun expectedAnswer(word: Word, synonyms: List<Word> = emptyList()): ExpectedAnswer {
            val accepted = ArrayList<String>()
            for (form in listOf(word.fr, word.displayFr) + word.aliases) {
                // The first spelling of each NFC-equal form is kept; empty forms are skipped.
                if (form.isNotEmpty() && accepted.none { it.nfc() == form.nfc() }) accepted.add(form)
            }
            // Alternatives are not de-duplicated.
            val alternatives = synonyms.flatMap { listOf(it.fr, it.displayFr) + it.aliases }
                .filter { it.isNotEmpty() }
            // Only nouns carry gender and article details.
            if (!word.pos.contains("\u540d\u8bcd")) return ExpectedAnswer(accepted, null, alternatives)
            val gender = when (word.grammaticalGender) {
                Word.Gender.masculine -> NounGender.masculine
                Word.Gender.feminine -> NounGender.feminine
                Word.Gender.both -> NounGender.both
                Word.Gender.none -> null
            }
            // Elided when the article starts with l' (straight or curly apostrophe), or is un or
            // une before a vowel. The letter h is not in `vowels`, so an h-initial word is not
            // elided.
            val elided = word.article.startsWith("l'") ||
                word.article.startsWith("l\u2019") ||
                (word.article in listOf("un", "une") && startsWithVowel(word.fr))
            return ExpectedAnswer(
                accepted,
                ExpectedAnswer.Noun(gender, word.shownArticle != null, word.isPluralOnly, elided),
                alternatives,
            )
        }

        /** Whether the first character of `fr` is a vowel. */
        internal fun startsWithVowel(fr: String): Boolean {
            val lower = fr.lowercase(Locale.ROOT)
            if (lower.isEmpty()) return false
            val characters = BreakIterator.getCharacterInstance(Locale.ROOT)
            characters.setText(lower)
            // Takes the first grapheme cluster in NFC. A base letter with a combining accent
            // composes to one character, while a cluster that stays longer is not a vowel.
            val first = lower.substring(0, characters.next()).nfc()
            return first.length == 1 && first[0] in vowels
        }

        /** Rounds half away from zero. */
        private fun swiftRounded(value: Double): Double {
            val truncated = truncate(value)
            // For example, -2.5 gives -3 and 2.4 gives 2.
            return if (abs(value - truncated) >= 0.5) truncated + sign(value) else truncated
        }
    }

    private data class CramEnd(val day: Int, val cutShortByExam: Boolean)
}
