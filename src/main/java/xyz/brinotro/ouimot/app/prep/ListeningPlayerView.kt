/*
 * Maps a player's state to an icon name, Chinese button and status text, and an m:ss clock for the
 * listening UI. Each function is pure and reads only the state, once and usedUp.
 */
package xyz.brinotro.ouimot.app.prep

/** Presentation rules for the listening player. */
object ListeningPlayerView {
    fun icon(state: ListeningPlayer.State, once: Boolean): String = when (state) {
        // Play-once tracks cannot be paused, so a playing once track shows an equalizer rather
        // than a pause icon.
        ListeningPlayer.State.playing -> if (once) "waveform" else "pause.fill"
        ListeningPlayer.State.ended -> if (once) "checkmark" else "arrow.counterclockwise"
        ListeningPlayer.State.failed -> "arrow.clockwise"
        ListeningPlayer.State.loading -> "ellipsis"
        else -> "play.fill"
    }

    fun buttonLabel(state: ListeningPlayer.State): String = when (state) {
        ListeningPlayer.State.playing -> "暂停"
        ListeningPlayer.State.ended -> "再听一遍"
        ListeningPlayer.State.failed -> "重试"
        else -> "播放录音"
    }

    fun status(player: ListeningPlayer, cached: Boolean): String = when (player.state) {
        ListeningPlayer.State.playing -> "正在播放"
        ListeningPlayer.State.loading -> "正在取录音…"
        ListeningPlayer.State.failed -> "录音取不到"
        ListeningPlayer.State.ended -> if (player.once) {
            // usedUp separates a track skipped through markUsed from one that simply finished
            // playing.
            if (player.usedUp) "这段录音已经播过" else "已播完"
        } else {
            "听完了，可以再听"
        }
        ListeningPlayer.State.paused -> "已暂停"
        ListeningPlayer.State.idle -> when {
            cached -> "已下载，可以离线听"
            else -> "点一下开始听"
        }
    }

    fun clock(seconds: Double): String {
        // Rounds to whole seconds and clamps negatives; 125.6 becomes 126 and prints as 2:06,
        // while -3.0 prints as 0:00.
        val whole = Math.round(seconds).coerceAtLeast(0L)
        return "%d:%02d".format(whole / 60, whole % 60)
    }
}
