package xyz.brinotro.ouimot.app.session

import android.view.View

import xyz.brinotro.ouimot.app.ui.Speaker
import xyz.brinotro.ouimot.media.MediaCache

/** What a card reads from its surroundings. */
internal class Env(
    val speaker: Speaker,
    val media: MediaCache?,
    val autoplay: Boolean,
    val talkBack: Boolean,
    val view: View,
    val reduced: Boolean
)
