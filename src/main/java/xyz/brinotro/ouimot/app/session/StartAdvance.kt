package xyz.brinotro.ouimot.app.session

/** Advances the model once as the session starts. */
internal class StartAdvance(private val model: SessionModel) {
    suspend operator fun invoke() {
        // Starting always advances with primeCaptured false.
        model.advance(counting = false)
    }
}
