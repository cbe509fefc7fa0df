package xyz.brinotro.ouimot.sync

import java.time.Instant

import kotlinx.serialization.Serializable

import xyz.brinotro.ouimot.store.UserStore
import xyz.brinotro.ouimot.store.account
import xyz.brinotro.ouimot.store.bind
import xyz.brinotro.ouimot.store.deviceId
import xyz.brinotro.ouimot.store.discardAndRestart
import xyz.brinotro.ouimot.store.discardIfSettled
import xyz.brinotro.ouimot.store.discardUnlessStudied
import xyz.brinotro.ouimot.store.moveToAccount
import xyz.brinotro.ouimot.store.pendingEventCount
import xyz.brinotro.ouimot.store.probeRequest
import xyz.brinotro.ouimot.store.studyEventCount
import xyz.brinotro.ouimot.store.syncStatus

/**
 * The account a person signs into on this device: sign-in, sign-out and
 * deletion. The words live in [UserStore] and reach the server through
 * [SyncEngine]; this service decides which account the store belongs to.
 */
class AccountService(
    private val server: ServerClient,
    private val store: UserStore,
    private val now: () -> Instant = { Instant.now() },
) {
    private val engine = SyncEngine(server, store, now)

    sealed interface State {
        /**
         * No one. The device records locally.
         */
        data object SignedOut : State

        /**
         * Authenticated, and the store belongs to this account.
         */
        data class SignedIn(val userId: String) : State

        /**
         * The store belongs to [userId], but the held credentials don't
         * open that account. Signing in again as it repairs this.
         */
        data class MustSignInAgain(val userId: String) : State

        /**
         * Credentials are held but the store belongs to no account yet;
         * [finishSignIn] settles it.
         */
        data object FinishingSignIn : State
    }

    suspend fun state(): State {
        val shelf = store.account()
        val credentials = server.account

        // Credentials that aren't registered count as none.
        if (credentials == null || !credentials.registered) {
            return if (shelf == null) State.SignedOut else State.MustSignInAgain(shelf)
        }

        if (shelf == credentials.userId) return State.SignedIn(credentials.userId)

        // Credentials for one account and a store bound to another still report the store's
        // account, so no words change owner without a fresh sign-in.
        return if (shelf == null) State.FinishingSignIn
        else State.MustSignInAgain(shelf)
    }

    /**
     * Who is asking, for the register call.
     */
    fun device(platform: String, appVersion: String, osVersion: String): DeviceInfo =
        DeviceInfo(store.deviceId(), platform, appVersion, osVersion)

    // -- arrival ---------------------------------------------------

    /**
     * What a sign-in did with the words on this device.
     */
    sealed interface SignInResult {
        /**
         * The device holds another account's words; [unsynced] of them
         * haven't reached the server.
         */
        data class HoldsAnotherAccount(val unsynced: Int) : SignInResult

        /**
         * Both the device and the account hold progress and the decision
         * is a person's — see [replaceWithAccount] and [moveIntoAccount].
         */
        data class MustChoose(val localEvents: Int) : SignInResult

        /** Signed in; [report] is null when the first sync didn't go through. */
        data class Ready(val report: SyncReport?) : SignInResult
    }

    private fun signedInAccount(): String = server.account
        ?.takeIf { it.registered }?.userId ?: throw ServerError.SignedOut

    /**
     * Settle whose words these are, then sync.
     *
     * When the device studied locally and the account already has
     * progress, the person is asked instead of merging on their behalf.
     */
    suspend fun finishSignIn(): SignInResult {
        val account = signedInAccount()

        when (store.account()) {
            account -> {} // already this account's
            null -> {
                // Counted before probing the server, which may take a while.
                val studied = store.studyEventCount()
                val progress = accountHasProgress(account)

                // With nothing studied and an account that has progress, none of these branches
                // return when the local words are dropped cleanly, and the store is then bound
                // empty. Words studied since the count was taken stop the discard, and the person
                // is asked with the new count.
                when {
                    // Both sides hold progress: ask.
                    studied > 0 && progress -> return SignInResult.MustChoose(studied)

                    // An account with no progress takes the device's words.
                    !progress -> return mergeIntoAccount()

                    // Nothing studied here: drop the local words, unless some
                    // were studied meanwhile.
                    !store.discardUnlessStudied() -> return SignInResult.MustChoose(store.studyEventCount())
                }

                store.bind(account)
            }

            else -> return SignInResult.HoldsAnotherAccount(store.pendingEventCount())
        }

        return SignInResult.Ready(firstSync(account))
    }

    /**
     * Bind the words to the account and sync, which merges them with
     * whatever the account carries.
     */
    suspend fun mergeIntoAccount(): SignInResult {
        val account = signedInAccount()
        store.bind(account)

        return SignInResult.Ready(firstSync(account))
    }

    /**
     * Discard the device's words and take the account's instead.
     */
    suspend fun replaceWithAccount(): SignInResult {
        val account = signedInAccount()
        // Discarded first, so that binding gives the account an empty store and the first sync
        // fills it from the server.
        store.discardAndRestart()
        store.bind(account)

        return SignInResult.Ready(firstSync(account))
    }

    /**
     * Move the device's words onto the account, then sync.
     */
    suspend fun moveIntoAccount(): SignInResult {
        val account = signedInAccount()
        store.moveToAccount(account)

        return SignInResult.Ready(firstSync(account))
    }

    /** Let go of credentials that never opened an account. */
    suspend fun cancelSignIn() {
        server.signOut()
    }

    /** The first sync after sign-in, made through [attempt]. */
    private suspend fun firstSync(account: String): SyncReport? = attempt { engine.sync(account) }

    /**
     * Whether the account already has recorded progress on the server,
     * probed with a sync request. A `resync_required` reply is retried
     * once with the generation it names; any other failure is
     * [ServerError.Unavailable].
     */
    private suspend fun accountHasProgress(account: String): Boolean {
        var generation = store.syncStatus().generation

        repeat(2) {
            val probe = store.probeRequest(now(), generation)
            val reply = serverJson.decodeFromString(
                Probe.serializer(),
                String(server.sync(probe, account), Charsets.UTF_8),
            )

            // A missing head counts as 0, so only a head of 1 or more counts as progress.
            if (reply.ok) return (reply.head ?: 0) > 0
            // Only a `resync_required` reply that names a generation earns the second try, which
            // uses that generation; any other failure ends the probe at once.
            generation = reply.generation?.takeIf { reply.error == "resync_required" }
                ?: throw ServerError.Unavailable(null)
        }
        // Reached when both tries asked for a resync.
        throw ServerError.Unavailable(null)
    }

    @Serializable
    private class Probe(
        val ok: Boolean,
        val error: String? = null,
        val generation: String? = null,
        val head: Long? = null,
    )

    // -- the leash -------------------------------------------------

    /**
     * Sync the device's words with its account, if it is signed in;
     * null otherwise.
     *
     * [ServerError.AccountDeleted] means the account is gone: the local
     * copy bound to it is discarded and the error is rethrown for the
     * caller.
     */
    suspend fun sync(): SyncReport? {
        /**
         * Only a signed-in store syncs; a pending or mismatched sign-in returns null.
         */
        val account = (state() as? State.SignedIn)?.userId ?: return null

        return try {
            engine.sync(account)
        } catch (deleted: ServerError.AccountDeleted) {
            // The local copy is discarded only while it is still bound to the deleted account.
            if (store.account() == account) store.discardAndRestart()
            throw ServerError.AccountDeleted
        }
    }

    /**
     * How many recorded events this device hasn't synced yet.
     */
    fun unsyncedCount(): Int = store.pendingEventCount()

    sealed interface SignOutResult {
        data object SignedOut : SignOutResult
        data class Unsynced(val events: Int) : SignOutResult
    }

    /**
     * Sign out.
     *
     * Tries one last sync first. Credentials come off the device before
     * the server is told to end the session.
     *
     * Events the server never got refuse sign-out with [SignOutResult.Unsynced],
     * unless [discardingUnsynced] is set.
     */
    suspend fun signOut(discardingUnsynced: Boolean = false): SignOutResult {
        (state() as? State.SignedIn)?.let { attempt { engine.sync(it.userId) } }

        // The last sync runs first, so the pending count below covers only what the server still
        // lacks.
        if (store.account() == null) {
            // Nothing bound here — drop the credentials and go.
            server.signOut()
            return SignOutResult.SignedOut
        }

        if (!discardingUnsynced) {
            store.pendingEventCount().takeIf { it > 0 }?.let { return SignOutResult.Unsynced(it) }
        }

        // Credentials leave the device before anything is discarded, but are kept in hand so that,
        // if events arrive meanwhile, the session can be resumed instead of ended.
        val credentials = server.forgetSignIn()
        when {
            // Unsynced events deliberately thrown away.
            discardingUnsynced -> store.discardAndRestart()

            // Events that arrived meanwhile keep the store; stay signed in.
            else -> store.discardIfSettled()?.let {
                // Putting the same credentials back leaves the person signed in to the account
                // that still owns the store.
                credentials?.let { held -> server.resume(held) }

                return SignOutResult.Unsynced(it)
            }
        }

        // The server session ends only once the store is settled or discarded; an early return
        // above leaves it open.
        credentials?.let { server.endOnServer(it) }

        return SignOutResult.SignedOut
    }

    /**
     * Delete the account, and discard the device's words if they were
     * that account's.
     */
    suspend fun deleteAccount() {
        val account = signedInAccount()
        server.deleteAccount()

        // The server deletion comes first; a failure there leaves the local words untouched.
        if (store.account() == account) store.discardAndRestart()
    }
}
