package xyz.brinotro.ouimot.app.ui

import xyz.brinotro.ouimot.content.ContentStore
import xyz.brinotro.ouimot.content.MediaFile
import xyz.brinotro.ouimot.content.MemoryHook
import xyz.brinotro.ouimot.content.Word
import xyz.brinotro.ouimot.content.memoryHook

/**
 * Real words for the showcase, read from the content store.
 */
class Samples(private val store: ContentStore) {
    /**
     * A missing id throws IllegalStateException. Every property below is read eagerly, so a gap in
     * the store fails at construction.
     */
    private fun word(id: String): Word =
        checkNotNull(store.word(id)) { "no word $id" }

    val maison = word("fr-996c8da3ca1c")
    val etre = word("fr-6b230159f222")
    val ferme = word("fr-035d22fc1be7")
    val ajouter = word("fr-037b71794587")

    /**
     * The list keeps its listed order and starts with the same id as maison.
     */
    val ladder: List<Word> = listOf(
        "fr-996c8da3ca1c", "fr-c6507eb25961", "fr-7b827e5f9ac6", "fr-a53d0e874f35",
        "fr-d44f51eadbe5", "fr-b49c08e1bd85", "fr-2c396583b8fe",
    ).map(::word)

    /** The illustration for maison. */
    val maisonPicture: MediaFile? = store.illustration(maison)?.file

    /** Its Chinese alt text, or the word's Chinese gloss when there is none. */
    val maisonAlt: String = store.illustration(maison)?.altZh ?: maison.zh

    /** The illustration for être. */
    val etrePicture: MediaFile? = store.illustration(etre)?.file

    val maisonSound = store.pronunciation(maison.id)

    val maisonHook: MemoryHook? = store.memoryHook(maison.id)

    val etreHook: MemoryHook? = store.memoryHook(etre.id)

    /** The first pack's cover. */
    val cover = store.packs().first().cover
}
