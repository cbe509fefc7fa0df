/*
 * Builds a debug-only preview session. requested reads a session name from the hosting Activity's
 * intent extra, but only on debuggable builds. plan turns that name into a SessionPlan by looking
 * up real content ids. Words missing from the content are skipped, so the queue can be partial, or
 * null when nothing matches.
 */
package xyz.brinotro.ouimot.app.session

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ApplicationInfo

import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.core.CardState
import xyz.brinotro.ouimot.core.ContrastGroup
import xyz.brinotro.ouimot.core.DueCard
import xyz.brinotro.ouimot.core.Grade
import xyz.brinotro.ouimot.core.PlanWord
import xyz.brinotro.ouimot.core.SessionPlan
import xyz.brinotro.ouimot.core.Track
import xyz.brinotro.ouimot.core.TrackStart

/**
 * 개발 검수용 활성 세션 프리뷰. debuggable 빌드에서만 런타임 인텐트 extra로
 * 열린다 — `applicationInfo.flags`에 DEBUGGABLE 비트가 없으면 무시한다.
 * kinds/contrast/all은 실데이터 id를 조회해 큐를 만든다.
 */
object SessionPreview {
    /**
     * Returns null on non-debuggable builds. Otherwise it walks the ContextWrapper chain through
     * baseContext to the first Activity, and still returns null if there is no Activity or no
     * extra.
     */
    fun requested(context: Context): String? = (context.applicationInfo.flags and
            ApplicationInfo.FLAG_DEBUGGABLE != 0).let {
        if (!it) null else generateSequence(context) { c -> (c as? ContextWrapper)?.baseContext }
            .filterIsInstance<Activity>().firstOrNull()?.intent?.getStringExtra("session")
    }

    fun plan(name: String, services: AppModel.Services): SessionPlan? {
        val content = services.content
        // Despite its name, this list collects due cards of every track, including writing and
        // cloze cards; the cloze list below only becomes cloze TrackStarts.
        val recognition = mutableListOf<DueCard>()
        val groups = mutableListOf<ContrastGroup>()
        val cloze = mutableListOf<PlanWord>()

        /** 프리뷰 카드의 고정 상태. stage는 두 칸에만 들어간다. */
        fun planState(stage: Int) = CardState(
            CardState.Memory(3.0, 5.0, 2),
            0, 0L, 0L, 0,
            Grade.good,
            stage, stage,
            0, 0, 1, 0, 0, 0,
            false, false
        )

        // Takes the first of up to 20 search hits whose fr or displayFr equals the key exactly; a
        // near match gives null.
        fun planId(key: String): String? = content.search(key, 20)
            .firstOrNull { it.fr == key || it.displayFr == key }?.id

        fun recognitionCard(fr: String, stage: Int): Boolean? =
            planId(fr)?.let { recognition += DueCard(PlanWord(it, false), Track.recognition, planState(stage)); true }

        /** 주어진 트랙의 카드를 stage 2 상태로 큐잉한다. */
        fun due(id: String, track: Track, allow: Boolean) {
            recognition += DueCard(PlanWord(id, allow), track, planState(2))
        }

        if (name == "kinds" || name == "all") {
            listOf("lit" to 2, "je" to 1, "père" to 3, "moi" to 7).forEach { (fr, stage) ->
                recognitionCard(fr, stage)
            }
            planId("maison")?.let { due(it, Track.writing, allow = true) }
            planId("faire")?.let { due(it, Track.writing, allow = true) }
            planId("se coucher")?.let { id ->
                val outputs = content.clozeCounts(listOf(id)).getOrDefault(id, 0)
                // The cloze card is queued only when content reports at least one cloze output; an
                // id missing from the counts counts as 0.
                if (outputs > 0) {
                    recognition += DueCard(PlanWord(id, true, clozeCount = outputs), Track.cloze, planState(2))
                }
            }
            planId("clé")?.let { cloze += PlanWord(it, true) }
        }
        if (name == "contrast" || name == "all") {
            val variants = listOf("véritable", "vérité", "différence", "différent").mapNotNull(::planId)
            val decoys = listOf("poisson", "poison", "boisson").mapNotNull(::planId)
            val answer = planId("poussin")
            // The contrast set is all-or-nothing: if any of the eight words fails to resolve,
            // neither group nor any of their cards is queued.
            if (variants.size == 4 && decoys.size == 3 && answer != null) {
                variants.forEach { due(it, Track.writing, allow = true) }
                decoys.forEach { due(it, Track.recognition, allow = false) }
                groups += ContrastGroup(ContrastGroup.Form.Spell, variants)
                groups += ContrastGroup(ContrastGroup.Form.Match(answer), decoys)
            }
        }
        // Both lists are empty for an unknown name, or when no looked-up word resolved.
        if (recognition.isEmpty() && cloze.isEmpty()) return null
        return SessionPlan(recognition, starts = cloze.map { TrackStart(it, Track.cloze) }, groups = groups)
    }
}
