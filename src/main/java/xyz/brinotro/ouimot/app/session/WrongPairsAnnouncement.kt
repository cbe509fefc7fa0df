/*
 * Announces a wrong-pair notice whenever the wrong count changes, keeping the last count in a
 * one-slot array across calls.
 */
package xyz.brinotro.ouimot.app.session

import android.view.View

/** wrongPairs 变了就记下新值；当前卡片且开着 TalkBack 时朗读提示。 */
internal fun announceWrongPairs(
    shown: SetShown, lastWrong: IntArray, state: SetCardState,
    talkBack: Boolean, view: View,
) {
    if (shown.wrongPairs == lastWrong[0]) return
    // The count is stored even when nothing is spoken, so the same count never triggers the notice
    // twice.
    lastWrong[0] = shown.wrongPairs
    if (state.isCurrent && talkBack) view.announceForAccessibility("配错了")
}
