package xyz.brinotro.ouimot.sync

/** A typed failure of talking to the server, with a readable [description]. */
sealed class ServerError(val description: String) : Exception(description, null, false, false) {
    /** No signed-in account to sync for. */
    data object SignInRequired : ServerError("sign-in required")

    /** The account changed out from under the sync. Stop before applying a foreign answer. */
    data object SignedOut : ServerError("signed out")

    /** The server cannot be reached.
     *  @property retryAfter Seconds to wait before trying again, if known. */
    data class Unavailable(val retryAfter: Double?) : ServerError("the server cannot be reached")

    /** A refusal: status and code as the server gave them. */
    data class Refused(val status: Int, val code: String) : ServerError("the server refused ($status $code)")

    /** This build of the app is too old for the server. */
    data object UpgradeRequired : ServerError("this build of the app is too old")

    /** The account was deleted. */
    data object AccountDeleted : ServerError("the account was deleted")
}
