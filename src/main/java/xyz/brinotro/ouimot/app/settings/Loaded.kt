/*
 * Snapshot of settings values; exam, finish and cram may be null, and cacheBytes counts bytes.
 */
package xyz.brinotro.ouimot.app.settings

import java.time.LocalDate

import xyz.brinotro.ouimot.core.Pace
import xyz.brinotro.ouimot.study.CramOutlook

internal data class Loaded(
    val pace: Pace,
    val exam: LocalDate?,
    val finish: LocalDate?,
    val cram: CramOutlook?,
    val cacheBytes: Long
)
