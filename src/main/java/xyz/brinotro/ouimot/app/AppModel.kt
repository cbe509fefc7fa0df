package xyz.brinotro.ouimot.app

import android.content.Context
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.net.URI
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import xyz.brinotro.ouimot.app.feed.FeedModel
import xyz.brinotro.ouimot.app.platform.ContentPack
import xyz.brinotro.ouimot.app.platform.KeystoreCredentialStore
import xyz.brinotro.ouimot.content.ContentStore
import xyz.brinotro.ouimot.media.MediaCache
import xyz.brinotro.ouimot.rules.RulesEngine
import xyz.brinotro.ouimot.store.UserStore
import xyz.brinotro.ouimot.study.StudyService
import xyz.brinotro.ouimot.sync.AccountService
import xyz.brinotro.ouimot.sync.DeviceInfo
import xyz.brinotro.ouimot.sync.OkHttpTransport
import xyz.brinotro.ouimot.sync.ServerClient
import xyz.brinotro.ouimot.sync.ServerError
import xyz.brinotro.ouimot.sync.SyncReport

/** App-wide state. The services open off the main thread and are handed to the
 *  screens once ready. */
class AppModel(private val context: Context) {

    sealed interface Phase {
        data object Starting : Phase
        data class Ready(val services: Services) : Phase
        data class Failed(val message: String) : Phase
    }

    class Services(
        val content: ContentStore,
        val rules: RulesEngine,
        val store: UserStore,
        val study: StudyService,
        val media: MediaCache,
        val server: ServerClient,
        val account: AccountService,
    )

    var phase: Phase by mutableStateOf(Phase.Starting)
        private set
    /** Bumped whenever the local learning records change, so open screens reload. */
    var revision by mutableIntStateOf(0)
        private set
    /** Bumped after the on-device feed is told that the account ended, so any
     *  open feed screen reloads from storage instead of trusting old memory. */
    var feedEpoch by mutableIntStateOf(0)
        private set
    /** What the account is doing from the last check. Set only on the main thread. */
    var accountStatus: AccountStatus by mutableStateOf(AccountStatus.SignedOut)
        private set
    var syncInfo: SyncInfo by mutableStateOf(SyncInfo())
        private set
    /** The server found history here when this device signed in — the choice to
     *  confirm. */
    var signInChoice: AccountService.SignInResult? by mutableStateOf(null)
    /** A note shown once, such as after the account was deleted on another device. */
    var notice: String? by mutableStateOf(null)
    /** Whether the study session should be opened. */
    var opensSession by mutableStateOf(false)
    /** The entry being studied, or null. */
    var studying: Int? by mutableStateOf(null)
    /** The words being studied on their own, or null. */
    var studyingOnly: List<String>? by mutableStateOf(null)
    /** Whether the tab bar is drawn over a dark background. */
    var tabBarOnDark: Boolean by mutableStateOf(false)

    /** The account details from the server, or null when not loaded. */
    var accountInfo: ServerClient.AccountInfo? by mutableStateOf(null)
        private set

    /**
     * SupervisorJob keeps one failing launch from cancelling the others; Main.immediate keeps the
     * Compose state writes on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var failures = 0
    /**
     * True while finishSignIn or decide is talking to the server; blocks refreshAccount from
     * starting another finishSignIn.
     */
    private var loading = false
    private var leaving = false
    private var pendingSync: Job? = null
    private val prefs = context.getSharedPreferences("ouimot", Context.MODE_PRIVATE)

    val services: Services? get() = (phase as? Phase.Ready)?.services

    /** Whether this install has been through the introduction. */
    var onboarded: Boolean
        get() = prefs.getBoolean("onboarded", false)
        set(value) = prefs.edit().putBoolean("onboarded", value).apply()

    /** The address this device last signed in with or added to the account. */
    var rememberedEmail: String?
        get() = prefs.getString("account.email", null)
        set(value) = prefs.edit().putString("account.email", value).apply()

    /** Open the local stores off the main thread, then check the account and sync. */
    fun start() {
        // Runs once: a Failed phase stays failed and a second call does nothing.
        if (phase != Phase.Starting) return
        scope.launch {
            phase = try {
                val services = withContext(Dispatchers.IO, AppModelStartLambda(this@AppModel))
                Phase.Ready(services)
            } catch (cancelled: CancellationException) {
                // Rethrown so cancelling the scope is not shown as a failure to open.
                throw cancelled
            } catch (e: Exception) {
                Phase.Failed(e.message ?: e.toString())
            } catch (e: LinkageError) {
                // Missing native libraries surface as these; show the text instead of crashing.
                Phase.Failed(e.message ?: e.toString())
            }
            // Account checks need the services, so they run only once the stores opened.
            if (phase is Phase.Ready) {
                refreshAccount()
                sync()
            }
        }
    }

    /** The learning records changed. Tell the screens, and sync soon. */
    fun dataChanged() {
        revision++
        syncSoon()
    }

    /** Which device this is, for the server. */
    internal fun device(services: Services): DeviceInfo = services.account.device(
        "android",
        BuildConfigValues.versionName(context),
        Build.VERSION.RELEASE ?: "?",
    )

    /** Ask the server who this device is signed in as, and how many changes are
     *  waiting.
     *
     *  If the server did not finish signing this device in, finish it here. */
    suspend fun refreshAccount() {
        val services = services ?: return
        // While signing out or deleting, the status is left as it is until that request is done.
        if (leaving) return
        // A failed check gives null and falls through to SignedOut, the same as no account.
        val state = catching { refreshAccountState(services) }.getOrNull()
        when (state) {
            is AccountService.State.SignedIn -> accountStatus = AccountStatus.SignedIn
            is AccountService.State.MustSignInAgain -> accountStatus = AccountStatus.MustSignInAgain
            is AccountService.State.FinishingSignIn -> {
                accountStatus = AccountStatus.SignedOut
                // Skipped while a choice is open or a sign-in is already finishing, so the merge
                // is not started twice. Returning here also skips the unsynced count.
                if (signInChoice == null && !loading) finishSignIn(services, interactive = false)
                return
            }
            else -> accountStatus = AccountStatus.SignedOut
        }
        // Signed out means nothing is counted as waiting, whatever the local records hold.
        if (accountStatus == AccountStatus.SignedOut) { syncInfo = syncInfo.copy(unsynced = 0); return }
        val unsynced = catching { unsyncedCount(services) }.getOrDefault(0)
        syncInfo = syncInfo.copy(unsynced = unsynced)
    }

    /** Run a sync shortly after local data changes — the shared "sync soon". */
    fun syncSoon(afterSeconds: Double = 20.0) {
        if (accountStatus != AccountStatus.SignedIn) return
        // Only one delayed sync is pending at a time; each new change restarts the countdown.
        pendingSync?.cancel()
        pendingSync = scope.launch {
            // The delay is in milliseconds: the default 20.0 s becomes 20000 ms.
            delay((afterSeconds * 1000).toLong())
            // When reached from here, sync() cancels pendingSync, which is this job;
            // NonCancellable lets the sync it has started run to the end anyway.
            withContext(NonCancellable) { sync() }
            pendingSync = null
        }
    }

    /** Sync right away when the app goes to the background, if changes are waiting. */
    fun syncBeforeSuspension() {
        val services = services ?: return
        if (accountStatus != AccountStatus.SignedIn) return
        scope.launch {
            val pending = catching { io(AppModelSyncBeforeSuspensionCountLambda(services)) }.getOrDefault(0)
            // Checked after the count arrives, since a sync or a sign-out may have started while
            // it was read.
            if (pending <= 0 || leaving || syncInfo.running) return@launch
            syncInfo = syncInfo.copy(running = true)
            // Not counted, so a background attempt that cannot connect does not lengthen the
            // backoff for foreground syncs; the retry wait it returns is dropped.
            took(countingFailures = false, AppModelSyncBeforeSuspensionSyncLambda(services))
            syncInfo = syncInfo.copy(running = false)
            refreshAccount()
        }
    }

    /** Sync now, off the main thread. Does nothing when not signed in or when a
     *  sync is already running. */
    suspend fun sync() {
        val services = services ?: return
        if (accountStatus != AccountStatus.SignedIn || syncInfo.running || leaving) return
        pendingSync?.cancel()
        pendingSync = null
        syncInfo = syncInfo.copy(running = true)
        // The finally clears running even when the work throws or is cancelled, so a later sync is
        // not blocked forever by the guard above.
        val wait = try { took { services.account.sync() } } finally { syncInfo = syncInfo.copy(running = false) }
        // Refresh before rescheduling: syncSoon returns early unless the status is SignedIn, so a
        // sync that ended the account stops the retry loop.
        refreshAccount()
        wait?.let(::syncSoon)
    }

    /** Kick off a sync from a UI handler, without blocking the click. The in-flight
     *  guard in [sync] makes overlapping taps no-ops. */
    fun syncNow() { scope.launch { sync() } }

    /** Apply what a sync did, and return how long to wait before retrying if it
     *  could not reach the server. Shared by [sync] and [syncBeforeSuspension] so
     *  both fail the same quiet way. Backoff lives here, where the failure is counted. */
    private suspend fun took(countingFailures: Boolean = true, work: suspend () -> SyncReport?): Double? {
        try {
            val report = io { work() }
            syncInfo = syncInfo.copy(
                lastSynced = if (report != null) Instant.now() else syncInfo.lastSynced,
                problem = null,
            )
            failures = 0
            // Only a sync that changed local records makes open screens reload.
            if (report?.changedLocalData == true) revision++
            return null
        } catch (e: ServerError) {
            when (e) {
                // This account is gone server-side. Fall back to the signed-out state.
                is ServerError.AccountDeleted -> {
                    // Any failure of relogin is ignored; the notice and cleared state are shown
                    // anyway.
                    services?.let { s -> catching { io { s.account.cancelSignIn() } } }
                    notice = "这个账号已在另一台设备上删除。本机上属于它的学习记录也已清除。"
                    forgetAccountHere()
                }
                is ServerError.SignedOut ->
                    syncInfo = syncInfo.copy(problem =
                        "登录已失效，请重新登录。本机的学习记录都还在。")
                is ServerError.Unavailable -> {
                    // Only grow the backoff when failures are being counted.
                    if (countingFailures) failures++
                    val wait = maxOf(
                        e.retryAfter ?: 0.0,
                        min(900.0, 30.0 * 2.0.pow((max(failures, 1) - 1).toDouble())),
                    )
                    syncInfo = syncInfo.copy(problem = "现在连不上服务器，稍后会自动再试。")
                    return wait
                }
                is ServerError.SignInRequired ->
                    syncInfo = syncInfo.copy(problem = "这个账号还不能同步。")
                is ServerError.UpgradeRequired ->
                    syncInfo = syncInfo.copy(problem = UPGRADE_TEXT)
                // Any other answer from the server: say it failed, with its description.
                else ->
                    syncInfo = syncInfo.copy(
                        problem = "同步没有成功，下次打开时会再试。（${e.description}）")
            }
            return null
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            // Anything that is not the server answering — no signal, a broken
            // connection mid-stream, a record that will not decode. Keep the
            // problem line calm and put the real error where it can be copied.
            syncInfo = syncInfo.copy(problem = "同步没有成功，下次打开时会再试。（$e）")
            return null
        }
    }

    /** Finish a sign-in that is still merging on the server. Run after the user
     *  signs in, and silently from [refreshAccount] when this device was left
     *  partway. If that merge needs a choice, [handle] fills [signInChoice] with it. */
    private suspend fun finishSignIn(services: Services, interactive: Boolean) {
        loading = true
        try {
            try {
                handle(io(FinishSignInStep(services)))
            } catch (upgrade: ServerError.UpgradeRequired) {
                syncInfo = syncInfo.copy(problem = UPGRADE_TEXT)
                if (!interactive) return
                io { services.account.cancelSignIn() }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                if (interactive) {
                    // The user asked, so a failure ends the sign-in and says why.
                    io { services.account.cancelSignIn() }
                    syncInfo = syncInfo.copy(problem = "登录没有完成：现在连不上服务器。请稍后再试。")
                } else {
                    // Keep trying quietly, with a growing wait.
                    syncInfo = syncInfo.copy(problem = "上次的登录还没有完成，连上服务器后会继续。")
                    // The wait is taken before the increment, so here failures = 0, 1, 2 gives 30,
                    // 60, 120 s, capped at 900. The same counter feeds the backoff in [took].
                    val wait = min(900.0, 30.0 * 2.0.pow((failures).toDouble()))
                    failures++
                    scope.launch(block = WaitThenRefreshStep(wait, this@AppModel))
                    return
                }
            }
        } finally {
            loading = false
        }
        refreshAccount()
    }

    /** Show the sign-in's confirmation only when another choice has to be made. */
    private fun handle(result: AccountService.SignInResult) {
        if (result is AccountService.SignInResult.Ready) {
            signInChoice = null
            revision++
            if (result.report != null) {
                syncInfo = syncInfo.copy(lastSynced = Instant.now(), problem = null)
            } else {
                syncInfo = syncInfo.copy(problem = "已登录。现在连不上服务器，稍后会自动同步。")
                // Counts this as the first failure, so if the sync in 30 s also cannot connect,
                // [took] raises failures to 2 and waits 60 s.
                failures = 1
                scope.launch { refreshAccount(); syncSoon(30.0) }
            }
        } else {
            signInChoice = result
        }
    }

    enum class SignInDecision { Merge, Replace, Move, Cancel }

    /** Settle an open question about this sign-in, by the user's choice. Not
     *  interrupted by leaving this screen. */
    suspend fun decide(decision: SignInDecision) {
        val services = services ?: return
        if (signInChoice == null) return
        // Cleared before the request, so a second tap returns at the check above instead of
        // sending a second decision.
        signInChoice = null
        withContext(NonCancellable) {
            loading = true
            try {
                try {
                    when (decision) {
                        SignInDecision.Merge -> handle(io(MergeIntoAccountStep(services)))
                        SignInDecision.Replace -> handle(io(ReplaceWithAccountStep(services)))
                        SignInDecision.Move -> handle(io(MoveIntoAccountStep(services)))
                        SignInDecision.Cancel -> io { services.account.cancelSignIn() }
                    }
                } catch (_: Exception) {
                    syncInfo = syncInfo.copy(problem =
                        "没有完成：现在连不上服务器。这台手机上的记录没有动，请稍后再试。")
                }
                // Reset before refreshAccount, which will not start finishSignIn while loading is
                // true.
                loading = false
                refreshAccount()
            } catch (e: Throwable) {
                // Resets the flag on every throw too, so a failed decision cannot leave
                // [refreshAccount] unable to finish a sign-in.
                loading = false; throw e
            }
        }
    }

    /** End this account on this device. Returns null once it has gone, or the
     *  unsynced-change count when that has to be decided first. */
    suspend fun signOut(discardingUnsynced: Boolean = false): Int? {
        val services = services ?: return null
        pendingSync?.cancel()
        pendingSync = null
        // Set before the request so that no sync or account refresh runs against the account while
        // it is being ended.
        leaving = true
        return withContext(NonCancellable) {
            val result = catching { io { services.account.signOut(discardingUnsynced) } }.getOrNull()
            // Cleared before refreshAccount, which returns early while leaving is true.
            leaving = false
            when (result) {
                is AccountService.SignOutResult.Unsynced -> {
                    refreshAccount()
                    result.events
                }
                // A sign-out that failed signed nothing out; the refresh shows where things stand.
                null -> { refreshAccount(); null }
                else -> {
                    forgetAccountHere()
                    refreshAccount()
                    null
                }
            }
        }
    }

    /** Delete the account through the server, then clear this device of that
     *  account. When the server cannot be reached, this device stays signed in and
     *  says what happened. */
    suspend fun deleteAccount(): Boolean {
        val services = services ?: return false
        pendingSync?.cancel()
        pendingSync = null
        leaving = true
        return withContext(NonCancellable) {
            try {
                io { services.account.deleteAccount() }
            } catch (_: Exception) {
                // Keep the sign-in and local records intact.
                leaving = false
                syncInfo = syncInfo.copy(problem =
                    "账号没有删除：现在连不上服务器。请稍后再试。")
                refreshAccount(); return@withContext false
            }
            leaving = false
            // The result is ignored: the account is already deleted on the server, so this device
            // is cleared regardless.
            catching { io { services.account.signOut(true) } }
            forgetAccountHere()
            refreshAccount()
            true
        }
    }

    /** Clear what this device keeps about the account that just ended. */
    private fun forgetAccountHere() {
        syncInfo = SyncInfo()
        revision++
        FeedModel.forget(context)
        feedEpoch++
        rememberedEmail = null
        accountInfo = null
    }

    /** Send a report. Returns null when it was sent, or the words for what went wrong. */
    suspend fun sendFeedback(id: String, wordId: String, kind: String, message: String): String? {
        val services = services ?: return "还没准备好。"
        return try {
            sendFeedback(services, id, wordId, kind, message)
            null
        } catch (e: ServerError) {
            when (e) {
                is ServerError.Unavailable -> "现在连不上服务器，请稍后再发。"
                is ServerError.UpgradeRequired -> UPGRADE_TEXT
                is ServerError.Refused -> when (e.code) {
                    "slow_down" -> "发得太快了，过几秒再试。"
                    "feedback_limit" -> "这个账号的报告已经到上限了。"
                    else -> "没有发出去（${e.description}）。"
                }
                // Signed out elsewhere or the account deleted — refresh so the
                // account screen stops claiming a sign-in that no longer works.
                is ServerError.SignedOut, is ServerError.AccountDeleted -> {
                    refreshAccount(); "登录已失效，请重新登录后再发。"
                }
                else -> "没有发出去（${e.description}）。"
            }
        }
    }

    /** Load the account details from the server.
     *
     *  No account means no request. */
    suspend fun loadAccountInfo() {
        val services = services
        // Cleared rather than left stale whenever no account is signed in.
        if (services == null || accountStatus != AccountStatus.SignedIn) {
            accountInfo = null
            return
        }
        accountInfo = try {
            loadAccountInfo(services)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // Unknown rather than wrong: the pane shows it does not know.
            null
        }
    }

    /** What to say when one of the account requests did not go. */
    private fun emailProblem(error: Throwable): String = when (error) {
        is ServerError.Unavailable -> "现在连不上服务器，或者暂时发不了邮件。请稍后再试。"
        is ServerError.UpgradeRequired -> UPGRADE_TEXT
        is ServerError.SignedOut, is ServerError.AccountDeleted ->
            "登录已失效，请重新登录。"
        is ServerError.Refused -> when (error.code) {
            "rate_limited" -> "发得太频繁了，过一会儿再试。"
            "too_many_tries" -> "密码试错太多次。这一小时内请用验证码登录。"
            "bad_email" -> "这个邮箱地址不对，请检查一下。"
            "email_taken" -> "这个邮箱已经属于另一个账号。"
            "conflict" -> "刚才同时有另一次登录，请再试一次。"
            "no_email" -> "先给账号加上邮箱，才能设密码。"
            "only_sign_in" -> "这个账号只能用邮箱登录，邮箱不能去掉。"
            "code_rejected" -> "验证码不对，或者已经过期、用过了。可以重新发一个。"
            "bad_password" -> "密码要 8 到 128 个字符。"
            "not_signed_in" -> "现在还不能用邮箱登录，请过些时候再试。"
            "account_unavailable" -> "这个账号现在不能登录。"
            "not_found" -> "现在还不能用邮箱登录，请过些时候再试。"
            "password_rejected" -> "邮箱或密码不对。"
            "proof_rejected" -> "没能确认是你：当前密码不对，或者验证码不对、不是发到账号邮箱的。"
            "proof_required" -> "为了确认是你，要先输入当前密码，或者用发到账号邮箱的验证码。"
            else -> "没有成功（${error.code}）。"
        }
        else -> "没有成功（$error）。"
    }

    /** Run one account request off the main thread. Returns null on success, or
     *  the words for what went wrong. */
    private suspend fun attempt(work: suspend (Services) -> Unit): String? {
        val services = services ?: return "还没准备好。"
        return try {
            io { work(services) }
            null
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            emailProblem(e)
        }
    }

    /** Send the email sign-in code. */
    suspend fun sendEmailCode(to: String): String? = attempt { it.sendEmailCode(to) }

    /** Check the typed code and, if it is right, finish signing the device in.
     *  Saves the address only once the code was accepted. */
    suspend fun signInWithEmail(email: String, code: String): String? {
        val services = services ?: return "还没准备好。"
        return attempt { signInWithEmail(it, email, code) }
            ?: run {
                rememberedEmail = email
                // Interactive, so a failure here cancels the sign-in and says why instead of
                // retrying quietly.
                finishSignIn(services, interactive = true)
                null
            }
    }

    /** Sign in with the account password and the address it belongs to. */
    suspend fun signInWithPassword(email: String, password: String): String? {
        val services = services ?: return "还没准备好。"
        return attempt { signInWithPassword(it, email, password) }
            ?: run {
                rememberedEmail = email
                finishSignIn(services, interactive = true)
                null
            }
    }

    /** Attach an email to the signed-in account. The address becomes what the
     *  prompt remembers only after the server accepts the code. */
    suspend fun addEmail(email: String, code: String, proof: ServerClient.Proof? = null): String? = attempt(AddEmailStep(email, code, proof))
        ?: run {
            rememberedEmail = email
            loadAccountInfo()
            null
        }

    /** Set or change the password. */
    suspend fun setPassword(password: String, proof: ServerClient.Proof): String? = attempt { it.setPassword(password, proof) }
        ?: run { loadAccountInfo(); null }

    /** Remove the account's password. */
    suspend fun removePassword(proof: ServerClient.Proof): String? = attempt { it.removePassword(proof) }
        ?: run { loadAccountInfo(); null }

    /** Remove the account's email address. */
    suspend fun removeEmail(): String? = attempt { it.removeEmail() }
        ?: run { rememberedEmail = null; loadAccountInfo(); null }

    /** Run blocking work off the main thread. */
    private suspend fun <T> io(work: suspend () -> T): T = withContext(Dispatchers.IO) { work() }
    /**
     * CancellationException is rethrown so cancellation is never turned into a Result; Errors are
     * not caught at all.
     */
    private inline fun <T> catching(work: () -> T): Result<T> = try { Result.success(work()) } catch (e: CancellationException) { throw e } catch (e: Exception) { Result.failure(e) }

    internal fun open(): Services {
        val pack = ContentPack.install(context)
        val content = ContentStore(pack)
        val rules = RulesEngine.bundled()
        val dir = File(context.filesDir, "user").also { it.mkdirs() }
        val db = File(dir, "local.sqlite")
        // Capture the value, not the store.
        val version = content.contentVersion
        // A new database must not inherit the old token.
        val credentials = KeystoreCredentialStore(context)
        // This has to see whether the file existed before UserStore opens it; a fresh database
        // would otherwise reuse the previous sign-in's credentials.
        if (!db.exists()) credentials.save(null)
        val store = UserStore(db, rules, { version })
        val study = StudyService(content, store, rules)
        // The application's shared client, or a default one.
        val http = (context.applicationContext as? OuimotApplication)?.http
            ?: OkHttpTransport.defaultClient()
        // The ouimot.server setting points every server at one place; the app's own is the default.
        val base = System.getProperty("ouimot.server") ?: "https://app.example/"
        val media = MediaCache(URI("${base}media/"), File(context.cacheDir, "media"))
        val server = ServerClient(
            URI(base),
            OkHttpTransport(http),
            credentials,
            "android/${BuildConfigValues.versionCode(context)}",
        )
        return Services(content, rules, store, study, media, server, AccountService(server, store))
    }

    /** A sync's outcome, for the status line. */
    data class SyncInfo(
        val running: Boolean = false,
        val lastSynced: Instant? = null,
        /** local events not yet on the server */
        val unsynced: Int = 0,
        /** shown when a sync had a problem */
        val problem: String? = null,
    )

    /** Where this device stands with the account — set only on the main thread. */
    enum class AccountStatus { SignedOut, SignedIn, MustSignInAgain }

    companion object {
        /** The message for a build too old for the server. */
        const val UPGRADE_TEXT =
            "这个版本太旧，服务器不再和它同步。请到下载页更新微墨；本机的学习记录都还在，更新后会自动同步。"
    }
}
