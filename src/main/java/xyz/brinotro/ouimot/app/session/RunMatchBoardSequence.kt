/*
 * Runs after each match as a suspending chain of Compose state changes spaced by delays, ending
 * the board once every member is listed.
 */
package xyz.brinotro.ouimot.app.session

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import xyz.brinotro.ouimot.study.SetMember

/** 配对成功后的动画顺序：合并结束、加入列表；全部配完后依次淡出、折叠、显示附加内容。 */
internal suspend fun runMatchBoardSequence(
    reduced: Boolean, id: String, members: List<SetMember>,
    merging: MutableState<Set<String>>, listed: MutableState<List<String>>,
    boardFaded: MutableState<Boolean>, folded: MutableState<Boolean>,
    extraShown: MutableState<Boolean>,
) {
    // The wait is shorter when reduced is set.
    delay(if (reduced) 50L else 260L)
    merging.value = merging.value - id
    // The guard keeps ids unique, so the size of listed counts distinct matches.
    if (id !in listed.value) listed.value = listed.value + id
    // Only the call that lists the last member, for example the fourth of four, goes on to the
    // ending steps.
    if (listed.value.size != members.size) return
    delay(420L)
    boardFaded.value = true
    delay(200L)
    folded.value = true
    delay(320L)
    extraShown.value = true
}
