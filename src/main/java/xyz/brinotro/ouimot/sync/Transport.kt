package xyz.brinotro.ouimot.sync

/**
 * Sends an HTTP request and returns the response. Tests can put a stub in its place.
 */
interface Transport {
    /**
     * The single member, so a stub need implement only this call.
     */
    suspend fun send(request: HttpRequest): HttpResponse
}
