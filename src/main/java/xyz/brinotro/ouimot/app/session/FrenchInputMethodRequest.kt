package xyz.brinotro.ouimot.app.session

import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import androidx.compose.ui.platform.PlatformTextInputMethodRequest

class FrenchInputMethodRequest(
    private val request: PlatformTextInputMethodRequest,
    private val type: Int,
) : PlatformTextInputMethodRequest {
    override fun createInputConnection(outAttributes: EditorInfo): InputConnection {
        val connection = request.createInputConnection(outAttributes)
        // Set after the wrapped request has filled outAttributes, so this type replaces whatever
        // input type it chose.
        outAttributes.inputType = type
        return connection
    }
}
