package xyz.brinotro.ouimot.media

import java.io.OutputStream
import java.net.URI

/**
 * A plain HTTP GET, streamed into an [OutputStream].
 *
 * The default implementation is [OkHttpMediaTransport].
 */
interface MediaTransport {
    /** The HTTP status the server answered, or throw if it never did. */
    suspend fun download(url: URI, body: OutputStream): Int
}
