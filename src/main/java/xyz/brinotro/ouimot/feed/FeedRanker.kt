/*
 * Builds scored feed candidates from live channels and their posts, then arranges them into a page
 * one pick at a time under diversity rules. The constructor indexes live channels by id, their
 * posts by channel in position order, and post ids to target words. `candidates` reads the profile
 * to pick at most one post per channel, scores it with `appeal`, and sorts the list. `arrange`
 * consumes that list, tracking earlier channels and recent target words so each pick limits the
 * next, so it expects `candidates` output as input.
 */
package xyz.brinotro.ouimot.feed

import kotlin.math.exp
import kotlin.math.ln
import kotlin.random.Random

import xyz.brinotro.ouimot.content.FeedChannel
import xyz.brinotro.ouimot.content.FeedPost

/**
 * 候选构建 + 排序 + 编排（纯 Kotlin）。
 */
class FeedRanker(
    channels: List<FeedChannel>,
    posts: List<FeedPost>,
    /** 高频词 id 集合：命中的候选略加分。空集=不启用。 */
    commonWords: Set<String> = emptySet(),
) {
    private val common = commonWords

    /**
     * Only live channels are kept, so posts of other channels never reach `postsByChannel`, and
     * `channel` returns null for them.
     */
    private val channelsById = channels.filter { it.status == FeedChannel.Status.live }
        .associateBy { it.id }

    @Suppress("MemberVisibilityCanBePrivate")
    private val postsByChannel = posts
        .filter { channelsById.containsKey(it.channelId) }
        .groupBy { it.channelId }
        .mapValues { (_, ps) -> ps.sortedBy { it.position } }

    // 同一 post id 只保留第一次出现的目标词
    @Suppress("MemberVisibilityCanBePrivate")
    private val targetOf = posts.mapNotNull { p -> p.targetWordId?.let { p.id to it } }
        .distinctBy { it.first }
        .toMap(linkedMapOf())

    /**
     * 频道吸引力：log-odds 叠加 = 编辑分起点 + 各属性（tag / channel / style / region）反馈。
     * 先验：channel = 6，其余 = 4；权重：style = 0.5，region = 0.3，其余 = 1。
     */
    internal fun appeal(channel: FeedChannel, profile: FeedProfile): Double {
        // An editorScore of 1 gives a start of logit(0.35), about -0.62, and each extra point adds
        // 0.08 to that probability, so a score of 3 gives 0.51.
        val start = logitJ(0.35 + 0.08 * (channel.editorScore - 1.0))
        fun delta(attr: String, weight: Double, prior: Double): Double {
            val c = profile.counts[attr] ?: return 0.0
            // The prior adds prior/2 pseudo-good and prior/2 pseudo-bad counts; with good 2, bad 0
            // and prior 4, the mean is 4/6 ≈ 0.67, a delta of about 0.69 times the weight. The
            // clamp keeps the logit finite.
            val mean = ((c.good + prior * 0.5) / (c.good + c.bad + prior))
                .coerceIn(0.01, 0.99)
            return weight * (logitJ(mean) - logitJ(0.5))
        }

        // The sigmoid turns the summed log-odds back into a probability, so with no feedback the
        // result is the start probability.
        return 1.0 / (1.0 + exp(-(
            start +
                delta("tag:${channel.tag}", 1.0, 4.0) +
                delta("channel:${channel.id}", 1.0, 6.0) +
                delta("style:${channel.style}", 0.5, 4.0) +
                delta("region:${channel.region}", 0.3, 4.0)
            )))
    }

    private fun logitJ(p: Double) = ln(p / (1 - p))

    data class Candidate(
        val post: FeedPost,
        val channel: FeedChannel,
        val score: Double,
        val rewatch: Boolean,
    )

    /**
     * 候选构建：每个可见频道取第一条未看过（或 30 天前看过且未满意）的帖子；
     * 没有时取最久没看的一条作重看（降权）。
     */
    fun candidates(
        profile: FeedProfile,
        today: Int,
        status: (String) -> TargetStatus?,
    ): List<Candidate> {
        val out = ArrayList<Candidate>()
        // 今天已刷过的帖子按目标词计数
        val seenCountByWord = HashMap<String, Int>()
        // Only posts seen today and having a target word are counted.
        for ((postId, seen) in profile.seen) {
            if (seen.day != today) continue
            val word = targetOf[postId] ?: continue
            seenCountByWord[word] = (seenCountByWord[word] ?: 0) + 1
        }

        for ((channelId, channel) in channelsById) {
            val hiddenUntil = profile.hiddenChannels[channelId]
            // A hiddenUntil equal to today already lets the channel show again.
            if (hiddenUntil != null && hiddenUntil > today) continue // 隐藏期内跳过

            val posts = postsByChannel[channelId].orEmpty()
            val unseen = posts.filter { p ->
                val seen = profile.seen[p.id]
                // Posts are in position order and only the first unseen one is taken, so each
                // channel yields at most one candidate.
                seen == null || (today - seen.day) > 30 && !seen.satisfied
            }
            val chosen = when {
                unseen.isNotEmpty() -> listOf(unseen.first() to false)
                else -> {
                    // 重看：该频道最久没看的一条，距上次 ≥3 天才进
                    posts.minByOrNull { profile.seen[it.id]?.day ?: 0 }
                        ?.takeIf { (today - (profile.seen[it.id]?.day ?: 0)) >= 3 }
                        ?.let { listOf(it to true) }
                        .orEmpty()
                }
            }

            val appeal = appeal(channel, profile)
            for ((post, rewatch) in chosen) {
                // A word missing from `status` counts as unknown.
                val mastery = post.targetWordId?.let(status) ?: TargetStatus.unknown
                // 到期未复习的词不进流
                if (mastery == TargetStatus.dueNotReviewed) continue
                // 今天已刷过 ≥2 次的词跳过
                val seenInRound = post.targetWordId?.let { seenCountByWord[it] } ?: 0
                // Drops a word already seen twice today.
                if (seenInRound >= 2) continue
                // A rewatch from a followed channel gets 0.3 × 1.3 = 0.39.
                val weight = (if (rewatch) 0.3 else 1.0) *
                    (if (channelId in profile.follows) 1.3 else 1.0)
                // 掌握度奖励（掌握度×0.7+0.3）+ 高频词加分
                val score = weight * appeal * (1.0 + 0.25 * (0.3 + 0.7 * mastery.bonus) +
                    (if (post.targetWordId?.let { it in common } == true) 0.1 else 0.0))
                out += Candidate(post, channel, score, rewatch)
            }
        }
        // 确定性：分数 desc + post id asc 破平
        out.sortWith { a, b ->
            if (a.score == b.score) a.post.id.compareTo(b.post.id) else b.score.compareTo(a.score)
        }
        return out
    }

    /** 编排：逐条选入；近 `WORD_WINDOW` 个目标词里已出现过的词不再选。
     *  每步按放宽级别过滤后，小概率探索样本最少的 tag，否则贪心取
     *  「归一化分 − 相似度惩罚」最高的一条。 */
    @Suppress("LongParameterList", "CyclomaticComplexMethod")
    fun arrange(
        candidates: List<Candidate>,
        after: List<FeedPost>,
        count: Int,
        profile: FeedProfile,
        today: Int,
        random: Random,
    ): List<FeedPost> {
        val pool = candidates.toMutableList()
        val prevChannels = after.mapNotNull { channelsById[it.channelId] }.toMutableList()
        // The window starts from the last `WORD_WINDOW` target words of the posts already shown.
        var wordWindow = after.mapNotNull { it.targetWordId }.takeLast(WORD_WINDOW)
        val page = ArrayList<FeedPost>()
        // A profile without firstDay counts as a newbie.
        val newbie = today - (profile.firstDay ?: today) < 7
        val coldStart = profile.impressions + after.size < 15

        while (page.size < count && pool.isNotEmpty()) {
            // Indices into `pool`, recomputed each step because removals shift them; posts without
            // a target word always pass.
            val inWindow = pool.indices.filter { val w = pool[it].post.targetWordId; w == null || w !in wordWindow }
            // 逐级放宽：全部规则 → 不查 region → 不查 style → 不查 tag
            val eligible = (0..3).asSequence()
                .map { relax ->
                    inWindow.filter { i ->
                        val c = pool[i]
                        fits(c.channel, prevChannels, relax, coldStart, profile)
                    }
                }
                .firstOrNull { it.isNotEmpty() }
                .orEmpty()
            // Channel-repeat rules are never relaxed, so the page can end shorter than `count`.
            if (eligible.isEmpty()) break

            // One draw per step, so the page depends on `random`.
            val explore = random.nextDouble() < if (newbie) 0.15 else 0.1
            val pickIdx = if (explore) {
                // 探索：偏向样本最少的 tag
                val minSamples = eligible.minOf { tagWeight(profile, pool[it].channel.tag) }
                val rarest = eligible.filter { tagWeight(profile, pool[it].channel.tag) == minSamples }
                rarest.randomOrNull(random) ?: eligible[0]
            } else {
                // 贪心：归一化分 − 相似度惩罚（和近 5 个之间取最大）；同分取 post id 小的
                val maxScore = eligible.maxOf { pool[it].score }
                val lastFive = prevChannels.takeLast(5)
                // A score of 0.8 with max 1.0 and a same-tag channel among the last five ranks 0.8
                // − 0.15 = 0.65.
                val rank = { i: Int -> pool[i].score / maxScore - 0.3 * similarity(pool[i].channel, lastFive) }
                var best = eligible[0]
                for (i in eligible.drop(1)) {
                    val current = rank(best)
                    val next = rank(i)
                    // On equal rank the smaller post id wins.
                    if (if (current == next) pool[best].post.id > pool[i].post.id else current < next) best = i
                }
                best
            }
            val pick = pool.removeAt(pickIdx)
            page += pick.post
            prevChannels += pick.channel
            // Keeps the picked word out of the next `WORD_WINDOW` picks.
            pick.post.targetWordId?.let { wordWindow = (wordWindow + it).takeLast(WORD_WINDOW) }
        }
        return page
    }

    /** 目标词去重窗口的长度。 */
    private companion object { const val WORD_WINDOW = 30 }

    private fun tagWeight(profile: FeedProfile, tag: String) =
        (profile.counts["tag:$tag"]?.good ?: 0.0) + (profile.counts["tag:$tag"]?.bad ?: 0.0)

    private fun fits(ch: FeedChannel, prev: List<FeedChannel>, relax: Int, coldStart: Boolean, profile: FeedProfile): Boolean {
        // The same channel may not appear in the last three picks.
        if (prev.takeLast(3).any { it.id == ch.id }) return false
        // 关注的频道上限 4
        val cap = if (ch.id in profile.follows) 4 else 3
        // A non-followed channel already shown 3 times in the last 19 picks is rejected.
        if (prev.takeLast(19).count { it.id == ch.id } >= cap) return false
        if (relax < 3) {
            val tagCap = if (coldStart) 1 else 2
            // During cold start, any same-tag channel in the last four blocks the pick.
            if (prev.takeLast(4).count { it.tag == ch.tag } >= tagCap) return false
        }
        // The size check needs two earlier picks before a style run can block.
        if (relax < 2 && prev.size >= 2 && prev.takeLast(2).all { it.style == ch.style }) return false
        if (relax < 1 && prev.size >= 2 && prev.takeLast(2).all { it.region == ch.region }) return false
        return true
    }

    /**
     * Each earlier channel counts only its strongest match, checked in the order id, tag, style,
     * region, and the highest over the last five is returned.
     */
    private fun similarity(ch: FeedChannel, lastFive: List<FeedChannel>): Double {
        if (lastFive.isEmpty()) return 0.0
        return lastFive.maxOf {
            when {
                it.id == ch.id -> 1.0
                it.tag == ch.tag -> 0.5
                it.style == ch.style -> 0.3
                it.region == ch.region -> 0.2
                else -> 0.0
            }
        }
    }

    /**
     * Returns null for unknown or non-live ids.
     */
    fun channel(id: Int) = channelsById[id]
}
