package xyz.brinotro.ouimot.app.session

/** The kind of a spelling tile. */
enum class TileKind { piece, place }
