package xyz.brinotro.ouimot.media

import java.io.OutputStream
import java.net.URI

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * [MediaTransport] implemented with OkHttp, running the blocking `execute()`
 * on [Dispatchers.IO] and cancelling the in-flight HTTP request when the
 * coroutine is cancelled.
 *
 * [client] defaults to a plain `OkHttpClient()`; inject a configured one
 * (timeouts, interceptors, ...) when needed.
 */
class OkHttpMediaTransport(
    private val client: OkHttpClient = OkHttpClient(),
) : MediaTransport {
    /**
     * Cancellation-aware download: a [CoroutineStart.UNDISPATCHED] watcher
     * suspends in [kotlinx.coroutines.awaitCancellation] while `call.execute()` runs;
     * when the watcher is cancelled it cancels the `Call` so a blocked `read()`
     * fails with [java.io.IOException]. Returns the HTTP status code.
     */
    override suspend fun download(
        url: URI,
        body: OutputStream,
    ): Int =
        coroutineScope {
            val request =
                Request
                    .Builder()
                    .url(url.toString())
                    .build()
            val call = client.newCall(request)
            // Watcher runs immediately (UNDISPATCHED), suspending on awaitCancellation();
            // coroutine completion or cancellation wakes it so call.cancel() can abort the read.
            val watcher =
                launch(start = CoroutineStart.UNDISPATCHED) {
                    try {
                        awaitCancellation()
                    } finally {
                        call.cancel()
                    }
                }
            try {
                // execute() blocks the thread until the response arrives, so it must not run on
                // the caller's dispatcher.
                withContext(Dispatchers.IO) {
                    // use closes the response on both success and failure.
                    call.execute().use { response ->
                        response.body.byteStream().use { input -> input.copyTo(body) }
                        // Every status code is returned, error codes included, after the body has
                        // been copied into body.
                        response.code
                    }
                }
            } finally {
                // Cancelling the watcher is what lets coroutineScope return; otherwise the scope
                // waits forever on awaitCancellation().
                watcher.cancel()
            }
        }
}
