/*
 * Holds a date, a from date, an Anchor and a callback that takes a picked date.
 */
package xyz.brinotro.ouimot.app.settings

import java.time.LocalDate

import xyz.brinotro.ouimot.app.ui.Anchor

data class DateChoice(
    val date: LocalDate,
    val from: LocalDate,
    val anchor: Anchor,
    val choose: (LocalDate) -> Unit,
)
