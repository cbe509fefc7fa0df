package xyz.brinotro.ouimot.app.session

import androidx.compose.runtime.DisposableEffectResult

import xyz.brinotro.ouimot.app.ui.Speaker

/** 효과가 컴포지션을 떠날 때 스피커를 멈춘다. */
class SpeakerStopDisposable(private val speakerInlined: Speaker) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        speakerInlined.stop()
    }
}
