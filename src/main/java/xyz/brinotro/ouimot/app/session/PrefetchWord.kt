/*
 * Looks up one word, then its illustration file and pronunciation, and hands whichever were found
 * to the media cache; each lookup's exception is treated as absent.
 */
package xyz.brinotro.ouimot.app.session

import xyz.brinotro.ouimot.content.ContentStore
import xyz.brinotro.ouimot.media.MediaCache

/** Resolves one word's asset files and warms the media cache with them. */
internal class PrefetchWord(
    private val content: ContentStore,
    private val id: String,
    private val media: MediaCache,
) {
    suspend operator fun invoke() {
        val word = try {
            content.word(id)
        } catch (e: Exception) {
            null
        }
        // A missing or unreadable word ends the call with nothing prefetched; the two asset
        // lookups below fail independently, so prefetch may get one, both or an empty list.
        if (word == null) return
        val illustration = try {
            content.illustration(word)?.file
        } catch (e: Exception) {
            null
        }
        val audio = try {
            content.pronunciation(id)
        } catch (e: Exception) {
            null
        }
        media.prefetch(listOfNotNull(illustration, audio))
    }
}
