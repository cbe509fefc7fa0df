package xyz.brinotro.ouimot.content

data class FeedPost(
    val id: String,
    val channelId: Int,
    val position: Int,
    val fr: String,
    val zh: String,
    val targetWordId: String?,
    /** French surface form to highlight in [fr]; empty means no highlight. */
    val targetForm: String,
    val altZh: String,
    val image: MediaFile,
    val imageWidth: Int,
    val imageHeight: Int,
    val audio: MediaFile?,
) {
    /** Range of [targetForm] in [fr], matched case-insensitively at word boundaries; null if not found. */
    val targetRange: IntRange?
        get() {
            if (targetForm.isEmpty()) return null
            var from = 0
            while (true) {
                val i = fr.indexOf(targetForm, startIndex = from, ignoreCase = true)
                if (i < 0) return null
                val e = i + targetForm.length
                val before = if (i == 0) null else fr.firstScalarOfCharacterBefore(i)
                val after = if (e == fr.length) null else Character.codePointAt(fr, e)
                // A string end counts as a word boundary.
                val a = before?.let { Character.isAlphabetic(it) } ?: false
                val b = after?.let { Character.isAlphabetic(it) } ?: false
                // End-exclusive: "chat" in "le chat" gives 3 until 7.
                if (!a && !b) return i until e
                // A hit inside a longer word is skipped and the search resumes after it, so
                // overlapping matches are never tried.
                from = e
            }
        }
}
