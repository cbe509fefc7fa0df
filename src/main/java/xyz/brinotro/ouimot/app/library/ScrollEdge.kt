/*
 * Names two kinds of scroll edge: hard and soft.
 */
package xyz.brinotro.ouimot.app.library

enum class ScrollEdge { hard, soft }
