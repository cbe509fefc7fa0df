package xyz.brinotro.ouimot.app.ui

/** Surface levels, each drawn in light mode as two stacked iOS shadows (opacity, radius, y). */
enum class Elevation(val shadows: List<Triple<Float, Float, Float>>) {
    raised(listOf(Triple(0.04f, 1f, 1f), Triple(0.06f, 8f, 4f))),
    lifted(listOf(Triple(0.06f, 2f, 1f), Triple(0.10f, 16f, 8f))),
    floating(listOf(Triple(0.08f, 4f, 2f), Triple(0.16f, 28f, 14f))),
}
