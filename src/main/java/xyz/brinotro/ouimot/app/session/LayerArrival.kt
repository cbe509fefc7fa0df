package xyz.brinotro.ouimot.app.session

/** How a layer comes in. */
internal enum class LayerArrival { slide, focus }
