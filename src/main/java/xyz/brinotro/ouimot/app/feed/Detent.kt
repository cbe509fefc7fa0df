package xyz.brinotro.ouimot.app.feed

/** 停靠值。 */
enum class Detent { medium, large }
