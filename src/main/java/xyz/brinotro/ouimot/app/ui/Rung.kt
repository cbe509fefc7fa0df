package xyz.brinotro.ouimot.app.ui

/** One rung: its lines plus the scale they are drawn at. */
data class Rung(val lines: List<String>, val scale: Float)
