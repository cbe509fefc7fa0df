/*
 * Holds one string callback as observable Compose state; null means no receiver.
 */
package xyz.brinotro.ouimot.app.session

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class AccentKeys {
    var target: ((String) -> Unit)? by mutableStateOf(null)
}
