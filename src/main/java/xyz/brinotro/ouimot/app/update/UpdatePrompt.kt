/*
 * Shows a bottom sheet offering an app update and lets the user download and install it without
 * leaving the screen. The version check runs again each time `returns` changes, and its result is
 * kept in `found`: a non-null value makes the overlay appear, and setting it back to null
 * dismisses it. Starting a download sets `progress` to 0 and upward, which hides the buttons and
 * blocks dismissal until the download finishes or fails and `progress` is reset to -1. Choosing
 * "later" on an optional update saves the version and time, which `dueToAsk` reads back so the
 * same version is offered again only after a day.
 */
package xyz.brinotro.ouimot.app.update

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import xyz.brinotro.ouimot.app.ui.CapsuleProgress
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.Overlay
import xyz.brinotro.ouimot.app.ui.PrimaryButton
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.rememberReturns

/**
 * 帮更新检测接到 UI 上:查一次最新版本,真有新版(或被要求更新)才浮出一张面板。
 *
 * [InstallResult.lastProblem] 里上次安装留下的问题也在面板里一并显示。
 */
@Composable
fun UpdatePrompt() {
    // The pending offer; null means no sheet is shown, so dismissing is done by setting this to
    // null.
    var found by remember { mutableStateOf<Updater.Check.Available?>(null) }
    // Download fraction; -1 means idle, and any value of 0 or more means a download is running,
    // which shows the progress bar and blocks dismissal.
    var progress by remember { mutableFloatStateOf(-1f) }
    // Error from a download or install started in this sheet; when shown, it takes priority over
    // lastProblem.
    var problem by remember { mutableStateOf<String?>(null) }
    val lastProblem by InstallResult.lastProblem.collectAsState()
    val returns by rememberReturns()
    val context = LocalContext.current
    val palette = LocalPalette.current
    val scope = rememberCoroutineScope()
    // Created once with the application context, so it does not hold on to the activity.
    val updater = remember { Updater(context.applicationContext) }

    // Skips the check while an offer is already showing, so a change in returns neither calls
    // check again nor replaces the sheet.
    LaunchedEffect(returns) {
        if (found != null) return@LaunchedEffect
        val check = updater.check()
        // Required updates are shown whatever the preferences say, while optional ones are shown
        // only when dueToAsk allows. For example, a user who declined version 42 an hour ago is
        // not asked about 42 again, but is asked about 43 at once.
        if (check is Updater.Check.Available &&
            (check.required || dueToAsk(context, check.release.versionCode))
        ) {
            found = check
        }
    }

    // Composes nothing when no update is pending.
    val available = found ?: return

    Overlay {
        // Back and a tap on the dim backdrop close only an optional update with no download
        // running. Unlike "later", they save no preference, so the next check may show the offer
        // again.
        BackHandler { if (!available.required && progress < 0) found = null }
        val dismiss = remember { MutableInteractionSource() }
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.35f))
                .clickable(interactionSource = dismiss, indication = null) {
                    if (!available.required && progress < 0) found = null
                },
            contentAlignment = Alignment.BottomCenter,
        ) {
            // The empty click handler on the panel consumes taps, so they never reach the
            // backdrop's dismiss handler.
            val swallow = remember { MutableInteractionSource() }
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(Space.xs)
                    .navigationBarsPadding()
                    .clip(RoundedCornerShape(32.dp))
                    .background(palette.surface)
                    .clickable(interactionSource = swallow, indication = null) { }
                    .padding(Space.l),
                verticalArrangement = Arrangement.spacedBy(Space.s),
                horizontalAlignment = Alignment.Start,
            ) {
                Txt(
                    if (available.required) "需要更新微墨" else "微墨有新版本",
                    IosTextStyle.title3, palette.label, weight = FontWeight.SemiBold,
                )
                // Converts bytes to MiB with one decimal; for example, 15,728,640 bytes gives
                // "15.0".
                val size = "%.1f".format(available.release.size / 1_048_576.0)
                Txt(
                    "${available.release.versionName}，${size} MB。" +
                            (if (available.required) "这个版本太旧，服务器不再和它同步；本机的学习记录都还在，更新后会自动同步。" else "") +
                            available.release.notes,
                    IosTextStyle.subheadline, palette.secondary,
                )
                if (progress >= 0) {
                    CapsuleProgress(progress.toDouble(), Modifier.fillMaxWidth(), tint = palette.accent)
                    Txt("正在下载…", IosTextStyle.footnote, palette.secondary)
                } else {
                    // Clears both this sheet's error and the shared install error before a new
                    // attempt, and sets progress to 0 so the button is replaced by the progress
                    // bar.
                    PrimaryButton(
                        "下载并安装",
                        Modifier.fillMaxWidth(),
                        onClick = {
                            problem = null
                            InstallResult.problem.value = null
                            progress = 0f
                            scope.launch {
                                try {
                                    // The callback moves the bar as bytes arrive, and install runs
                                    // only after download returns a file. An exception from either
                                    // is shown through problem; if its message is null,
                                    // lastProblem shows instead.
                                    val file = updater.download(available.release) { progress = it }
                                    updater.install(file)
                                } catch (e: Exception) {
                                    problem = e.message
                                }
                                // Runs after both success and failure, bringing the button back so
                                // the user can try again.
                                progress = -1f
                            }
                        },
                    )
                    if (!available.required) {
                        Txt(
                            "以后再说",
                            IosTextStyle.body, palette.accent, FontWeight.Medium,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Fully qualified so it calls this file's private preference
                                    // writer rather than Compose's remember.
                                    xyz.brinotro.ouimot.app.update.remember(context, available.release.versionCode)
                                    found = null
                                }
                                .padding(vertical = Space.xs),
                            align = TextAlign.Center,
                        )
                    }
                }
                (problem ?: lastProblem)
                    ?.let { Txt(it, IosTextStyle.footnote, palette.bad) }
            }
        }
    }
}

// "以后再说" 之后不是每次打开都问,但也不是一直不问:隔一天再提一次。
private const val PREFERENCES = "ouimot"

/**
 * Returns true when the stored version differs from this one, or when more than 24 hours
 * (86,400,000 ms) have passed since it was saved. With nothing stored, the -1 default makes any
 * version code other than -1 due.
 */
private fun dueToAsk(context: Context, versionCode: Long): Boolean {
    val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    val askedVersion = preferences.getLong("update.askedVersion", -1)
    val askedAt = preferences.getLong("update.askedAt", 0)
    return askedVersion != versionCode || System.currentTimeMillis() - askedAt > 24 * 60 * 60_000L
}

/**
 * Saves the declined version with the current time; apply writes to disk asynchronously.
 */
private fun remember(context: Context, versionCode: Long) =
    context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        .edit()
        .putLong("update.askedVersion", versionCode)
        .putLong("update.askedAt", System.currentTimeMillis())
        .apply()
