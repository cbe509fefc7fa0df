/*
 * Plays audio for a newly matched word, comparing the match count with a one-slot counter kept
 * across calls.
 */
package xyz.brinotro.ouimot.app.session

import xyz.brinotro.ouimot.app.ui.Speaker
import xyz.brinotro.ouimot.media.MediaCache

/** 配对数增加时，当前卡片开着自动播放就播放最新配上的那个词的音频。 */
internal fun playPairSoundCue(
    shown: SetShown, last: IntArray, state: SetCardState,
    autoplay: Boolean, speaker: Speaker, media: MediaCache?,
) {
    val grew = shown.matchOrder.size > last[0]
    // The count is stored even when nothing plays, so 2 to 3 triggers sound but a repeat call at 3
    // does not.
    last[0] = shown.matchOrder.size
    if (!grew || !state.isCurrent || !autoplay) return
    // The newest match is the last id in matchOrder, and no member with that id means no sound.
    val id = shown.matchOrder.lastOrNull() ?: return
    state.members.firstOrNull { it.word.id == id }?.let { speaker.play(it.audio, media) }
}
