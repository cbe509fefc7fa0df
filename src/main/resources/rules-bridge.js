/*
 * The functions RulesEngine calls by name, over the rules in rules.bundle.js. Arguments come
 * decoded from the call's JSON array; those that hold JSON text are parsed here, and answers that
 * hold a state or a list go back as JSON text in a string, as RulesEngine reads them.
 */
function rulesVersion() { return OuimotRules.VERSION; }

function learningDay(atMs, offsetMs) { return OuimotRules.learningDay(atMs, offsetMs); }

function emptyWordState() { return JSON.stringify(OuimotRules.emptyState()); }

function applyLocal(stateJSON, eventJSON) {
    return JSON.stringify(OuimotRules.fold(OuimotRules.normalize(JSON.parse(stateJSON)), [JSON.parse(eventJSON)]));
}

/** Empty text when there is neither a base nor an event: the word has no state. */
function rebuildLocal(baseJSON, eventsJSON) {
    var events = JSON.parse(eventsJSON);
    if (!baseJSON && events.length === 0) return '';
    var state = baseJSON ? OuimotRules.normalize(JSON.parse(baseJSON)) : OuimotRules.emptyState();
    return JSON.stringify(OuimotRules.fold(state, events));
}

function replayWord(eventsJSON, resetKeyJSON) {
    return JSON.stringify(OuimotRules.replay(JSON.parse(eventsJSON), resetKeyJSON ? JSON.parse(resetKeyJSON) : null));
}

function isEligible(stateJSON, track, today, nowMs) {
    var state = OuimotRules.normalize(JSON.parse(stateJSON));
    return Object.prototype.hasOwnProperty.call(state.tracks, track) && OuimotRules.eligible(state.tracks[track], today, nowMs);
}

/** The chosen track's name, or empty text for none. */
function chooseTrack(stateJSON, tracksJSON, today, nowMs) {
    var row = OuimotRules.chooseTrack(OuimotRules.normalize(JSON.parse(stateJSON)), JSON.parse(tracksJSON), today, nowMs);
    return row ? row.track : '';
}

function chooseTracks(candidatesJSON, today, nowMs) {
    return JSON.stringify(OuimotRules.chooseTracks(JSON.parse(candidatesJSON), today, nowMs));
}

function recallProbabilities(pairsJSON, today) {
    return JSON.stringify(OuimotRules.recallProbabilities(JSON.parse(pairsJSON), today));
}
