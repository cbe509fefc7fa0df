package xyz.brinotro.ouimot.app.session

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

import xyz.brinotro.ouimot.app.ui.Style

/** Turns the front face edge-on. */
private suspend fun flipToFront(frontAngle: Animatable<Float, AnimationVector1D>) {
    // At 90 degrees the face is edge-on; suspends until the half-turn tween ends.
    frontAngle.animateTo(90f, tween(halfTurnMillis, easing = Style.Motion.easeIn))
}
