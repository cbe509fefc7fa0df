package xyz.brinotro.ouimot.app.session

/** How a layer comes in. */
enum class LayerArrival { slide, focus }
