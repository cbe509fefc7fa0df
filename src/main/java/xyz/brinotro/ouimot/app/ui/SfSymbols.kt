/*
 * Translates SF Symbol names used by the shared screens into Material symbol names for the Android
 * shell. The material table is the one lookup, and of and resolve both read it, differing only on
 * a miss. Several SF names share one Material name (heart and heart.fill both give favorite), so
 * fill is read from the SF name by filled, not from the Material name. Keys listed twice, such as
 * heart.fill, keep a single entry, and the repeat only writes the same value again.
 */
package xyz.brinotro.ouimot.app.ui

/**
 * Every SF Symbol the shared screens name, mapped to the Material symbol the Android shell draws.
 */
object SfSymbols {
    /** SF symbol to Material: a role, not a glyph. */
    val material: Map<String, String> = linkedMapOf(
        "xmark" to "close", "xmark.circle.fill" to "cancel", "checkmark" to "check",
        "checkmark.circle" to "check_circle", "checkmark.circle.fill" to "check_circle",
        "checkmark.square" to "check_box", "checkmark.seal.fill" to "verified",
        "minus.circle" to "do_not_disturb_on",

        "info.circle" to "info", "exclamationmark.circle" to "error",
        "exclamationmark.triangle" to "warning", "questionmark.bubble.fill" to "contact_support",

        "ellipsis" to "more_horiz", "chevron.right" to "chevron_right",
        "chevron.left" to "arrow_back_ios_new", "arrow.up.forward" to "arrow_outward",
        "arrow.uturn.backward.circle" to "undo", "arrow.triangle.merge" to "merge",
        "arrow.triangle.2.circlepath" to "sync",

        "clock.arrow.circlepath" to "history", "brain.head.profile" to "psychology",
        "lightbulb" to "lightbulb", "lightbulb.fill" to "lightbulb", "text.quote" to "format_quote",

        "play.fill" to "play_arrow", "play.circle.fill" to "play_circle",
        "waveform" to "graphic_eq", "arrow.2.circlepath" to "autorenew",

        "tray" to "inbox", "tray.fill" to "inbox", "checklist" to "checklist",
        "heart" to "favorite", "heart.fill" to "favorite", "bookmark" to "bookmark",
        "bookmark.fill" to "bookmark",

        "speaker.wave.2" to "volume_up", "speaker.wave.2.fill" to "volume_up",
        "arrow.left.arrow.right" to "swap_horiz", "arrow.left.arrow.right.circle.fill" to "swap_horizontal_circle",
        "square.stack.3d.up" to "stacks", "plus.circle" to "add_circle",

        "text.cursor" to "text_fields", "list.bullet" to "format_list_bulleted",
        "square.and.pencil" to "edit_square", "pencil.circle.fill" to "edit", "pencil.line" to "edit",
        "sparkles" to "auto_awesome", "sparkles.rectangle.stack" to "auto_awesome_mosaic",
        "sun.max" to "sunny", "graduationcap" to "school", "calendar" to "calendar_month",
        "timer" to "timer", "map" to "map", "signpost.right.and.left" to "signpost", "photo" to "photo",
        "speaker.wave.2.fill" to "volume_up", "speaker.slash.fill" to "volume_off",
        "pause.fill" to "pause", "headphones" to "headphones",

        "book" to "menu_book", "text.book.closed" to "book",
        "character.book.closed.fill" to "dictionary", "books.vertical.fill" to "library_books",
        "doc.text.fill" to "description", "bubble.left.and.bubble.right" to "forum",
        "point.3.connected.trianglepath.dotted" to "account_tree", "square.grid.2x2" to "grid_view",
        "square.grid.3x3.fill" to "apps",

        "chart.bar.fill" to "bar_chart", "chart.line.uptrend.xyaxis" to "show_chart",
        "person.crop.circle" to "account_circle", "person.crop.circle.fill" to "account_circle",
        "hand.raised.fill" to "back_hand", "heart.fill" to "favorite", "flame.fill" to "local_fire_department",
        "flag.fill" to "flag", "flag.checkered" to "sports_score",

        "internaldrive.fill" to "hard_drive", "eye.slash" to "visibility_off", "keyboard" to "keyboard",

        "leaf.fill" to "eco", "figure.walk" to "directions_walk", "hare.fill" to "cruelty_free",
        "arrow.counterclockwise" to "replay", "arrow.clockwise" to "refresh",
    )

    /** Material names the gallery's symbol page draws directly. */
    const val queue = "queue"
    /**
     * These carry no SF name, so passed to resolve one misses the table and comes back as itself
     * with filled true, e.g. ("document_scanner", true).
     */
    const val scan = "document_scanner"
    const val xrays = "radiology"
    const val trophy = "trophy"
    /**
     * starFill and starEmpty both hold "star", so the string alone does not tell a filled star
     * from an empty one.
     */
    const val starFill = "star"
    const val starEmpty = "star"

    /**
     * Looks the SF name up and throws IllegalStateException naming it when the table has no entry,
     * e.g. of("checkmark.circle.fill") gives "check_circle". resolve never throws instead:
     * resolve("heart") gives ("favorite", false), resolve("heart.fill") gives ("favorite", true),
     * and an unmapped name comes back as itself paired with true.
     */
    fun of(sf: String): String = material[sf]
        ?: error("no Material symbol chosen for SF \"$sf\"")

    /** Whether an SF name is a filled variant, i.e. ends in .fill. */
    fun filled(sf: String): Boolean = sf.endsWith(".fill")

    /** A table miss draws the symbol's own name filled rather than nothing, so a symbol nobody has
     *  mapped is missing, never invisible. */
    fun resolve(name: String): Pair<String, Boolean> =
        material[name]?.let { it to filled(name) } ?: (name to true)
}
