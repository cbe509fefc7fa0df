package xyz.brinotro.ouimot.app.ui

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.IntState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/** How many times the app has come back to the foreground. */
@Composable
fun rememberReturns(): IntState {
    val returns = remember { mutableIntStateOf(0) }
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        // Ignore the ON_START replayed while the observer is being registered.
        var first = true
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START && !first) {
                returns.intValue += 1
            }
        }
        owner.lifecycle.addObserver(observer)
        // This is cleared only after addObserver returns, so every later ON_START adds exactly
        // one.
        first = false
        // This runs when the owner changes or this leaves composition; the count itself lives on
        // in remember.
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
    return returns
}
