@file:OptIn(ExperimentalSerializationApi::class)

package xyz.brinotro.ouimot.feed

import kotlin.math.pow
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import xyz.brinotro.ouimot.content.FeedChannel
import xyz.brinotro.ouimot.content.FeedPost

/**
 * What the feeds have learned about this person: decayed interest counts per
 * key, an exposure ledger, follows, likes, saves and hidden channels.
 * Exposure with no response counts against what was shown, and anything
 * completed counts for more of it.
 */
@Serializable
data class FeedProfile(
    @EncodeDefault val counts: Map<String, Counts> = emptyMap(),
    @EncodeDefault val seen: Map<String, Seen> = emptyMap(),
    @EncodeDefault val follows: Set<Int> = emptySet(),
    @EncodeDefault val likes: Set<String> = emptySet(),
    @EncodeDefault val saves: Set<String> = emptySet(),
    /** channel id → day the hiding expires */
    @EncodeDefault val hiddenChannels: Map<Int, Int> = emptyMap(),
    val firstDay: Int? = null,
    val lastDecayDay: Int? = null,
    @EncodeDefault val impressions: Int = 0,
    @EncodeDefault val quickInARow: Int = 0,
) {
    @Serializable
    data class Counts(@EncodeDefault val good: Double = 0.0, @EncodeDefault val bad: Double = 0.0)

    @Serializable
    data class Seen(val day: Int, val times: Int, val satisfied: Boolean)

    /** ~2.3%/day: interests fade unless kept by fresh signals. */
    fun decay(to: Int): FeedProfile {
        val start = firstDay ?: to
        val last = lastDecayDay ?: return copy(firstDay = start, lastDecayDay = to)
        /**
         * A day at or before the last decay day changes nothing, so repeated calls on the same day
         * never fade twice.
         */
        if (to <= last) return copy(firstDay = start)
        /**
         * Each day keeps 97.7% of the counts, so 30 days leave 0.977^30 ≈ 0.50 of each good and
         * bad.
         */
        val factor = 0.977.pow((to - last).toDouble())
        return copy(
            counts = counts.mapValues { Counts(it.value.good * factor, it.value.bad * factor) },
            firstDay = start,
            lastDecayDay = to,
        )
    }

    private fun add(keys: List<String>, good: Double = 0.0, bad: Double = 0.0): FeedProfile {
        var next = counts
        for (k in keys) {
            val cur = next[k] ?: Counts()
            // Floored at zero, so removing a like or save after the counts have faded cannot leave
            // a negative count.
            next = next + (k to Counts((cur.good + good).coerceAtLeast(0.0), (cur.bad + bad).coerceAtLeast(0.0)))
        }
        return copy(counts = next)
    }

    /**
     * An impression in the user's day: audio heard to its end or at least 80% of
     * the expected time on screen counts for the channel's keys; leaving within a
     * second counts against them, softened once three quick skips come in a row;
     * anything in between counts against them in full.
     */
    fun viewed(
        post: FeedPost,
        channel: FeedChannel,
        visibleMs: Int,
        expectedMs: Int,
        audioCompleted: Boolean,
        day: Int,
    ): FeedProfile {
        val keys = keys(channel)
        // Fading comes first so the new signal is counted at full weight.
        var next = decay(day).copy(impressions = impressions + 1)
        // With expectedMs 10000, 8000 ms on screen is enough. An expectedMs of 0 makes any view
        // with visibleMs of 0 or more finished.
        val finished = audioCompleted || visibleMs >= expectedMs * 0.8
        next = when {
            finished -> next.add(keys, good = 1.0).copy(quickInARow = 0)
            // The counter is raised before the check, so the first two quick skips in a row count
            // 1.0 each and the third and later ones 0.3.
            visibleMs < 1000 ->
                next.copy(quickInARow = next.quickInARow + 1)
                    .let { it.add(keys, bad = if (it.quickInARow >= 3) 0.3 else 1.0) }
            else -> next.add(keys, bad = 1.0).copy(quickInARow = 0)
        }
        val prev = next.seen[post.id]
        // Once satisfied is true it stays true for the post, while times counts every view.
        val s = Seen(day, (prev?.times ?: 0) + 1, (prev?.satisfied ?: false) || finished)
        return next.copy(seen = next.seen + (post.id to s))
    }

    fun replayed(post: FeedPost, channel: FeedChannel): FeedProfile =
        add(keys(channel), good = 0.5)

    fun setLiked(on: Boolean, post: FeedPost, channel: FeedChannel): FeedProfile {
        // Repeating the current state returns unchanged, so the same like is never counted twice.
        if (on == (post.id in likes)) return this
        return copy(likes = if (on) likes + post.id else likes - post.id)
            .add(keys(channel), good = if (on) 1.0 else -1.0)
    }

    fun setSaved(on: Boolean, post: FeedPost, channel: FeedChannel): FeedProfile {
        if (on == (post.id in saves)) return this
        return copy(saves = if (on) saves + post.id else saves - post.id)
            .add(keys(channel), good = if (on) 2.0 else -2.0)
    }

    fun setFollowing(on: Boolean, channel: FeedChannel): FeedProfile {
        if (on == (channel.id in follows)) return this
        return copy(follows = if (on) follows + channel.id else follows - channel.id)
            .add(listOf("channel:${channel.id}", "tag:${channel.tag}"), good = if (on) 4.0 else -4.0)
    }

    /** Mute a channel for 30 days. */
    fun hide(channel: FeedChannel, day: Int): FeedProfile =
        copy(hiddenChannels = hiddenChannels + (channel.id to day + 30))
            .add(listOf("channel:${channel.id}"), bad = 10.0)
            .add(listOf("tag:${channel.tag}"), bad = 3.0)

    companion object {
        /** The profile keys a channel's signals are counted under. */
        fun keys(of: FeedChannel): List<String> =
            listOf("tag:${of.tag}", "channel:${of.id}", "style:${of.style}", "region:${of.region}")
    }
}
