package xyz.brinotro.ouimot.app.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * The navigation stack. Each entry carries a [key] made of its route
 * and a push counter, so the same route pushed twice is two distinct
 * entries.
 */
class Navigator {
    /** Number of pushes so far; keeps entry keys unique. */
    private var pushes = 0L
    internal class Entry(
        val route: Route,
        val key: String,
    )

    internal val stack = mutableStateListOf<Entry>()

    /** Entries popped off [stack]. */
    internal val leaving = mutableStateListOf<Entry>()

    val routes get() = stack.map { it.route }

    val depth get() = stack.size

    fun push(route: Route) {
        // The first push gets suffix #0, and the counter never resets, so keys stay unique even
        // after pops.
        stack.add(Entry(route, "$route#${pushes++}"))
    }

    /** Pushes [route] unless it is already on top. */
    fun pushOnce(route: Route) {
        if (stack.lastOrNull()?.route == route) {
            return
        }
        push(route)
    }

    fun pop() {
        // Popped entries move to leaving instead of vanishing; popping an empty stack does
        // nothing.
        if (stack.isNotEmpty()) leaving.add(stack.removeAt(stack.lastIndex))
    }

    /** Pops every entry. */
    fun popToRoot() {
        while (stack.isNotEmpty()) pop()
    }
}
