package xyz.brinotro.ouimot.content

/**
 * One practice pack.
 */
data class Pack(
    val number: Int,
    val slug: String,
    val category: String,
    val categoryTitle: String,
    val title: String,
    val scopeZh: String,
    val wordCount: Int,
    /**
     * The pack illustration; [coverAltZh] is the cover's zh alt text.
     */
    val cover: MediaFile,
    val coverAltZh: String,
) {
    /**
     * Same value as [number], so an id and its pack number never differ.
     */
    val id: Int get() = number
}
