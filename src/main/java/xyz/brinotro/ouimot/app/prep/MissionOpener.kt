package xyz.brinotro.ouimot.app.prep

import xyz.brinotro.ouimot.app.ui.Navigator
import xyz.brinotro.ouimot.content.ExamMission

/** The navigation thunk that opens `mission`'s subject view. */
internal fun missionOpener(navigator: Navigator, mission: ExamMission): () -> Unit =
    { navigator.pushOnce(MissionRoute(mission.id)) }
