/*
 * The scheduling rules: a word's state (its cards, one per track) is a fold of its learning events.
 * Memory follows FSRS (FSRS-5 default weights, desired retention 0.9, so a graduated card's
 * interval is its stability in days). Plain ES5, run by the native rules engine.
 *
 * A card is created by the first review on its track and graduates (FSRS state 2) on an
 * unassisted good answer given on a later day than the review before it, or at once on a passed
 * placement. A miss sets a retry time (dueAt) and marks the card as needing practice until a later
 * day's unassisted good. Days are learning days, turning at 04:00 local; day 0 means none.
 */
var OuimotRules = (function () {
    'use strict';

    var VERSION = 1;
    var DAY_MS = 86400000;
    var DAY_START_MS = 4 * 3600000;
    var RETRY_MS = 10 * 60000;
    var MAX_INTERVAL = 36500;

    // FSRS-5 default weights, and the forgetting curve R(t, S) = (1 + FACTOR t / S)^DECAY,
    // which makes R(S, S) = 0.9.
    var W = [0.40255, 1.18385, 3.173, 15.69105, 7.1949, 0.5345, 1.4604, 0.0046, 1.54575, 0.1192,
        1.01925, 1.9395, 0.11, 0.29605, 2.2698, 0.2315, 2.9898, 0.51655, 0.6621];
    var DECAY = -0.5;
    var FACTOR = 19 / 81;
    var AGAIN = 1, HARD = 2, GOOD = 3, EASY = 4;
    var LEARNING = 1, REVIEW = 2, RELEARNING = 3;

    function own(object, key) { return Object.prototype.hasOwnProperty.call(object, key); }
    function clamp(x, low, high) { return Math.min(high, Math.max(low, x)); }
    function whole(x) { return typeof x === 'number' && isFinite(x) ? Math.round(x) : 0; }
    function fixed(x) { return Math.round(x * 10000) / 10000; }

    function learningDay(atMs, offsetMs) {
        return Math.floor((atMs + offsetMs - DAY_START_MS) / DAY_MS);
    }

    /** The probability of recall [elapsed] days after a review, for a memory of [stability] days. */
    function retrievability(elapsed, stability) {
        if (!(stability > 0) || !isFinite(stability)) return 0;
        return Math.pow(1 + FACTOR * Math.max(0, elapsed) / stability, DECAY);
    }

    function initialDifficulty(rating) { return clamp(W[4] - Math.exp(W[5] * (rating - 1)) + 1, 1, 10); }

    function nextDifficulty(d, rating) {
        var next = d - W[6] * (rating - 3) * (10 - d) / 9;
        return clamp(W[7] * initialDifficulty(EASY) + (1 - W[7]) * next, 1, 10);
    }

    function recalledStability(d, s, r, rating) {
        return s * (1 + Math.exp(W[8]) * (11 - d) * Math.pow(s, -W[9]) * (Math.exp(W[10] * (1 - r)) - 1) *
            (rating === HARD ? W[15] : 1) * (rating === EASY ? W[16] : 1));
    }

    function forgottenStability(d, s, r) {
        return Math.min(s, W[11] * Math.pow(d, -W[12]) * (Math.pow(s + 1, W[13]) - 1) * Math.exp(W[14] * (1 - r)));
    }

    /** The card's memory after a review rated [rating] on [day]; a first review starts it. */
    function remember(card, rating, day) {
        var m = card.fsrs, elapsed, s;
        if (!m) return { stability: W[rating - 1], difficulty: fixed(initialDifficulty(rating)), state: LEARNING };
        elapsed = day - card.lastReviewDay;
        if (elapsed < 1) {
            s = m.stability * Math.exp(W[17] * (rating - 3 + W[18]));
        } else if (rating === AGAIN) {
            s = forgottenStability(m.difficulty, m.stability, retrievability(elapsed, m.stability));
        } else {
            s = recalledStability(m.difficulty, m.stability, retrievability(elapsed, m.stability), rating);
        }
        return { stability: fixed(Math.max(0.01, s)), difficulty: fixed(nextDifficulty(m.difficulty, rating)), state: m.state };
    }

    function interval(stability) { return clamp(Math.round(stability), 1, MAX_INTERVAL); }

    function emptyCard() {
        return {
            fsrs: null, dueDay: 0, dueAt: 0, lastReviewAt: 0, lastReviewDay: 0, lastGrade: null,
            attempts: 0, unassisted: 0, assisted: 0, lapses: 0, streak: 0,
            delayedAttempts: 0, delayedCorrect: 0, checkAttempts: 0, needsPractice: false, placed: false
        };
    }

    function emptyState() {
        return { rulesVersion: VERSION, lastSeenDay: 0, known: false, introducedDay: 0, tracks: {} };
    }

    /** A card as this version writes it, from any stored one (an older or newer bundle, the server). */
    function normalizeCard(stored) {
        var card = emptyCard(), key, m;
        if (!stored || typeof stored !== 'object') return card;
        for (key in card) {
            if (!own(card, key)) continue;
            if (typeof card[key] === 'number') card[key] = whole(stored[key]);
            else if (typeof card[key] === 'boolean') card[key] = stored[key] === true;
        }
        m = stored.fsrs;
        if (m && typeof m === 'object' && isFinite(m.stability) && isFinite(m.difficulty) && isFinite(m.state)) {
            card.fsrs = { stability: Math.max(0.01, +m.stability), difficulty: clamp(+m.difficulty, 1, 10), state: whole(m.state) };
        }
        if (stored.lastGrade === 'good' || stored.lastGrade === 'again') card.lastGrade = stored.lastGrade;
        return card;
    }

    function normalize(stored) {
        var state = emptyState(), track;
        if (!stored || typeof stored !== 'object') return state;
        state.lastSeenDay = whole(stored.lastSeenDay);
        state.known = stored.known === true;
        state.introducedDay = whole(stored.introducedDay);
        if (stored.tracks && typeof stored.tracks === 'object') {
            for (track in stored.tracks) {
                if (own(stored.tracks, track)) state.tracks[track] = normalizeCard(stored.tracks[track]);
            }
        }
        return state;
    }

    /**
     * One review on [card], graded [grade] (the recorded grade, or the one a correction gave it).
     * As in the session, an assisted answer on a check or placement card is a miss; an assisted
     * good elsewhere rates Hard, and a passed placement rates Easy.
     */
    function review(card, event, grade) {
        var data = event.data, day = event.day;
        var assisted = data.assisted === true, placement = data.placement === true, check = data.phase === 'check';
        var good = grade === 'good' && !(assisted && (placement || check));
        var rating = !good ? AGAIN : assisted ? HARD : placement ? EASY : GOOD;
        var delayed = card.attempts > 0 && day > card.lastReviewDay;
        var m = remember(card, rating, day);
        card.attempts += 1;
        if (assisted) card.assisted += 1; else card.unassisted += 1;
        if (check) card.checkAttempts += 1;
        if (delayed) {
            card.delayedAttempts += 1;
            if (good) card.delayedCorrect += 1;
        }
        if (good) {
            card.streak += 1;
            card.dueAt = 0;
            if (!assisted && placement) card.placed = true;
            if (!assisted && (delayed || placement)) {
                m.state = REVIEW;
                card.needsPractice = false;
            }
            card.dueDay = day + (m.state === REVIEW ? interval(m.stability) : 1);
        } else {
            card.streak = 0;
            if (m.state === REVIEW) {
                card.lapses += 1;
                m.state = RELEARNING;
            }
            card.needsPractice = true;
            card.dueAt = whole(event.occurredAt) + RETRY_MS;
            card.dueDay = day + 1;
        }
        card.fsrs = m;
        card.lastGrade = grade === 'good' ? 'good' : 'again';
        card.lastReviewAt = whole(event.occurredAt);
        card.lastReviewDay = day;
        return card;
    }

    function seen(state, day) { state.lastSeenDay = Math.max(state.lastSeenDay, day); }

    /** The state after one event; [grade] overrides a review's recorded grade when given. */
    function apply(state, event, grade) {
        var data = event.data && typeof event.data === 'object' ? event.data : {};
        var day = whole(event.day), track = data.track;
        switch (event.type) {
        case 'review':
            if (typeof track !== 'string') break;
            state.tracks[track] = review(own(state.tracks, track) ? state.tracks[track] : emptyCard(),
                { data: data, day: day, occurredAt: event.occurredAt }, grade || data.grade);
            seen(state, day);
            break;
        case 'word_introduced':
            if (!state.introducedDay) state.introducedDay = day;
            seen(state, day);
            break;
        case 'exposure':
            seen(state, day);
            break;
        case 'word_known_set':
            state.known = data.value === true;
            break;
        case 'progress_reset':
            return emptyState();
        }
        return state;
    }

    /**
     * Folds [events] (in log order) into [state]. A review_correction changes the grade of the
     * review it targets; one whose review is not among the events (already settled) changes nothing.
     */
    function fold(state, events) {
        var corrected = {}, i, event, data;
        for (i = 0; i < events.length; i++) {
            event = events[i];
            data = event.data || {};
            if (event.type === 'review_correction' && typeof data.target === 'string' &&
                (data.grade === 'good' || data.grade === 'again')) corrected[data.target] = data.grade;
        }
        for (i = 0; i < events.length; i++) {
            event = events[i];
            state = apply(state, event, own(corrected, event.id) ? corrected[event.id] : undefined);
        }
        return state;
    }

    /**
     * A whole history replayed from nothing. [resetKey], when given, names the newest progress
     * reset by {"id"} or by {"stream", "seq"}: that event and everything before it are ignored.
     */
    function replay(events, resetKey) {
        var start = 0, i, e;
        if (resetKey && typeof resetKey === 'object') {
            for (i = 0; i < events.length; i++) {
                e = events[i];
                if ((resetKey.id !== undefined && e.id === resetKey.id) ||
                    (resetKey.stream !== undefined && e.stream === resetKey.stream && e.seq === resetKey.seq)) start = i + 1;
            }
        }
        return fold(emptyState(), events.slice(start));
    }

    /** A card is asked when its retry time has come or, with none pending, when its day has come. */
    function eligible(card, today, nowMs) {
        if (!card) return false;
        return card.dueAt > 0 ? card.dueAt <= nowMs : card.dueDay >= 1 && card.dueDay <= today;
    }

    /**
     * Among the offered [tracks], the card to ask: pending retries first, then the earliest due
     * day, then the order offered. Null when none is eligible.
     */
    function chooseTrack(state, tracks, today, nowMs) {
        var best = null, i, card, row;
        for (i = 0; i < tracks.length; i++) {
            if (!own(state.tracks, tracks[i])) continue;
            card = state.tracks[tracks[i]];
            if (!eligible(card, today, nowMs)) continue;
            row = { track: tracks[i], retry: card.dueAt > 0, dueDay: card.dueDay, lastReviewDay: card.lastReviewDay };
            if (!best || before(row, best)) best = row;
        }
        return best;
    }

    function before(a, b) {
        if (a.retry !== b.retry) return a.retry;
        return a.dueDay < b.dueDay;
    }

    /** One row per word that has an eligible offered track, in the order the session asks them. */
    function chooseTracks(candidates, today, nowMs) {
        var rows = [], i, c, row;
        for (i = 0; i < candidates.length; i++) {
            c = candidates[i];
            row = chooseTrack(normalize(JSON.parse(c.state)), c.tracks || [], today, nowMs);
            if (row) {
                row.wordId = c.wordId;
                row.index = i;
                rows.push(row);
            }
        }
        rows.sort(function (a, b) {
            return before(a, b) ? -1 : before(b, a) ? 1 : a.index - b.index;
        });
        return rows.map(function (r) {
            return { wordId: r.wordId, track: r.track, retry: r.retry, dueDay: r.dueDay, lastReviewDay: r.lastReviewDay };
        });
    }

    function recallProbabilities(pairs, today) {
        return pairs.map(function (p) { return retrievability(today - p[1], p[0]); });
    }

    return {
        VERSION: VERSION,
        learningDay: learningDay,
        emptyState: emptyState,
        normalize: normalize,
        fold: fold,
        replay: replay,
        eligible: eligible,
        chooseTrack: chooseTrack,
        chooseTracks: chooseTracks,
        recallProbabilities: recallProbabilities
    };
}());
