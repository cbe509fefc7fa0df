package xyz.brinotro.ouimot.core

/** A set of contrasted words and the form they are practised in. */
data class ContrastGroup(val form: Form, val wordIds: List<String>) {
    sealed interface Form {
        data object Spell : Form

        data class Match(val distractor: String?) : Form
    }

    /**
     * Only Spell is writing; every Match, whatever its distractor, is recognition.
     */
    val track: Track get() = if (form == Form.Spell) Track.writing else Track.recognition
}
