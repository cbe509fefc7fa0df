/*
 * Reads a pack's optional feed tables into FeedChannel and FeedPost lists. Every reader first
 * checks hasFeed, a getter that queries sqlite_master on each access and looks only for
 * feed_channels. When hasFeed is false, the reader returns an empty list. Both post readers share
 * one private mapper, and media columns become MediaFile values of kind feed.
 */
package xyz.brinotro.ouimot.content

/** Whether the pack ships a feed. */
val ContentStore.hasFeed: Boolean
    get() = try {
        // SQLite yields 1 or 0 for the comparison, so a null or any other value also counts as no
        // feed, and any query error falls to false below.
        db.long("SELECT count(*) > 0 FROM sqlite_master WHERE type = 'table' AND name = 'feed_channels'") == 1L
    } catch (e: Exception) {
        false
    }

fun ContentStore.feedChannels(): List<FeedChannel> {
    if (!hasFeed) return emptyList()
    return db.rows("SELECT * FROM feed_channels ORDER BY id") { row ->
        FeedChannel(
            id = row.int("id"),
            status = FeedChannel.Status.fromRawValue(row.string("status")) ?: FeedChannel.Status.coming,
            name = row.string("name"),
            hook = row.string("hook"),
            tag = row.string("tag"),
            format = row.string("format"),
            region = row.string("region"),
            style = row.string("style"),
            editorScore = row.double("editor_score"),
            avatar = row.stringOrNull("avatar_sha256")?.let {
                // Extension and size are read only when the avatar hash is non-null; otherwise
                // avatar is null.
                MediaFile(MediaFile.Kind.feed, it, row.string("avatar_ext"), row.int("avatar_bytes"))
            },
        )
    }
}

fun ContentStore.feedPosts(): List<FeedPost> {
    if (!hasFeed) return emptyList()
    return db.rows("SELECT * FROM feed_posts ORDER BY channel_id, position", map = ::post)
}

fun ContentStore.feedPosts(channelId: Int): List<FeedPost> {
    if (!hasFeed) return emptyList()
    return db.rows("SELECT * FROM feed_posts WHERE channel_id = ? ORDER BY position", channelId, map = ::post)
}

private fun post(row: NamedRow) = FeedPost(
    id = row.string("id"),
    channelId = row.int("channel_id"),
    position = row.int("position"),
    fr = row.string("fr"),
    zh = row.string("zh"),
    targetWordId = row.stringOrNull("target_word_id"),
    targetForm = row.string("target_form"),
    altZh = row.string("alt_zh"),
    image = MediaFile(MediaFile.Kind.feed, row.string("image_sha256"), row.string("image_ext"), row.int("image_bytes")),
    imageWidth = row.int("image_width"),
    imageHeight = row.int("image_height"),
    audio = row.stringOrNull("audio_sha256")?.let {
        MediaFile(MediaFile.Kind.feed, it, row.string("audio_ext"), row.int("audio_bytes"))
    },
)
