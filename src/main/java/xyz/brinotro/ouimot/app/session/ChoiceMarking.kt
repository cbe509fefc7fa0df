package xyz.brinotro.ouimot.app.session

/** How a choice tile is marked. */
internal enum class ChoiceMarking { none, pressed, shown }
