/*
 * Renders the account settings page and starts its background account work. AccountView shows one
 * of three bodies: a pending sign-in choice from the model comes first; otherwise the account
 * status picks either a sign-in prompt or the signed-in sections for sync, email, sign-out and
 * delete. Taps that need confirmation write a Confirmation into shared state, which the page
 * overlay shows as a dialog, and the dialog's actions then run the work. runWork and decideSignIn
 * launch suspend calls on AppWork and flip the working or deciding state around them, and the page
 * reads that state as its busy flag.
 */
package xyz.brinotro.ouimot.app.settings

import android.text.format.DateFormat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.app.library.listMargin
import xyz.brinotro.ouimot.app.ui.Anchor
import xyz.brinotro.ouimot.app.ui.Confirmation
import xyz.brinotro.ouimot.app.ui.ConfirmationDialog
import xyz.brinotro.ouimot.app.ui.DialogAction
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalApp
import xyz.brinotro.ouimot.app.ui.LocalNavigator
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.PrimaryButton
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.SymbolTile
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.anchor
import xyz.brinotro.ouimot.app.ui.rememberAnchor
import xyz.brinotro.ouimot.sync.AccountService

/** 账号页：登录、同步状态、邮箱登录和退出登录。 */
@Composable
fun AccountView() {
    val model = LocalApp.current
    val palette = LocalPalette.current
    val navigator = LocalNavigator.current
    // Read once per context by uses24Hour and passed to the status text, so sync times follow the
    // device clock format.
    val use24Hour = uses24Hour()
    // True while a runWork job is running; combined with deciding to drive the page's busy flag.
    val working = remember { mutableStateOf(false) }
    // Holds the dialog to show, where null means no dialog; button taps set it and the dialog's
    // dismissal clears it.
    val confirmation = remember { mutableStateOf<Confirmation?>(null) }
    // Error text written by removeEmailProblem; it is shown only when syncInfo has no problem of
    // its own.
    val notice = remember { mutableStateOf<String?>(null) }
    // Non-null while a sign-in decision other than Cancel runs; decideSignIn sets it to an empty
    // string and back to null, so only null versus non-null matters.
    val deciding = remember { mutableStateOf<String?>(null) }
    // Each destructive button gets its own anchor, passed both to Modifier.anchor on that button
    // and to the Confirmation it opens.
    val signOutAnchor = rememberAnchor()
    val deleteAnchor = rememberAnchor()
    val replaceAnchor = rememberAnchor()
    val removeEmailAnchor = rememberAnchor()

    // 进入时刷一次服务器
    LaunchedEffect(Unit) {
        model.refreshAccount()
    }

    // 账号状态变了就重新读一份账号信息
    val status = model.accountStatus
    // Keyed on status: when accountStatus changes the effect restarts, cancelling a
    // loadAccountInfo still running for the previous status.
    LaunchedEffect(status) { model.loadAccountInfo() }

    // The page counts as busy while either flag is set; for example, working false with deciding
    // set to an empty string still gives true.
    ListPage(
        title = "账号",
        working = working.value || deciding.value != null,
        overlay = {
            ConfirmationDialog(confirmation.value, onDismiss = { confirmation.value = null })
        }
    ) {
        // A pending sign-in choice replaces any status body, whatever accountStatus holds.
        val choice = model.signInChoice
        if (choice != null) {
            // The choice's discard path asks for confirmation through this callback, which stores
            // the dialog for the overlay.
            Choice(choice, replaceAnchor, SignInDecisionHandler(model, deciding)) {
                confirmation.value = it
            }
        } else when (model.accountStatus) {
            // The two signed-out states differ only in icon, tint and text; both push
            // EmailSignInRoute.
            AppModel.AccountStatus.SignedOut -> SignIn(
                symbol = "cloud",
                tint = palette.system.blue,
                title = "现在学习记录只存在这台手机上。",
                detail = "登录后，记录会保存到服务器：换手机不丢，几台设备上的进度是同一份。" +
                    "不登录也可以一直用。",
                onSignIn = { navigator.pushOnce(EmailSignInRoute) }
            )
            AppModel.AccountStatus.MustSignInAgain -> SignIn(
                symbol = "cloud_alert",
                tint = palette.system.orange,
                title = "需要重新登录",
                detail = "这台手机上的学习记录都还在，登录同一个账号后会接着同步。",
                onSignIn = { navigator.pushOnce(EmailSignInRoute) }
            )
            AppModel.AccountStatus.SignedIn -> {
                val info = model.syncInfo
                ListSection(
                    header = "已登录",
                    footer = "学习时不需要联网。记录会在联网时自动同步，几台设备上学的会合在一起。",
                    first = true
                ) {
                    ValueRow(
                        label = "状态",
                        symbol = AccountText.statusSymbol(info),
                        color = if (info.problem == null) palette.system.green else palette.system.orange,
                        value = AccountText.statusLine(info, use24Hour),
                        size = Separator.tile
                    )
                    ButtonRow(
                        title = "立即同步",
                        enabled = !info.running,
                        systemImage = "arrow.triangle.2.circlepath",
                        tileColor = palette.system.blue
                    ) {
                        runWork(working) { syncAccount(model) }
                    }
                }

                EmailSection(
                    model = model,
                    anchor = removeEmailAnchor,
                    confirm = { confirmation.value = it },
                    removeEmail = { runWork(working) { removeEmailProblem(model, notice) } }
                )

                // 两下危险操作——退出登录和永久删除——落在同一个板块。各自都有确认
                ListSection {
                    ButtonRow(
                        title = "退出登录",
                        separator = Separator.text,
                        modifier = Modifier.anchor(signOutAnchor)
                    ) {
                        // Tapping only opens the dialog; sign-out itself runs from the dialog's
                        // action.
                        confirmation.value = Confirmation(
                            title = "退出登录？",
                            message = "退出前会先同步。退出后这台手机上不再保留这个账号的学习记录，重新登录就都回来。",
                            actions = listOf(
                                DialogAction("退出登录", destructive = true) {
                                    // The first attempt never discards; if unsynced records
                                    // remain, signOut shows a second dialog instead of finishing.
                                    signOut(model, signOutAnchor, confirmation, working, discarding = false)
                                }
                            ),
                            anchor = signOutAnchor
                        )
                    }
                    ButtonRow(
                        title = "删除账号",
                        destructive = true,
                        modifier = Modifier.anchor(deleteAnchor)
                    ) {
                        confirmation.value = Confirmation(
                            title = "删除账号？",
                            message = "服务器上这个账号的全部学习记录、笔记和设置都会删除，这台手机上的也一起清除，" +
                                "其他设备下次联网时同样清除。不能撤销。",
                            actions = listOf(
                                DialogAction("删除账号和全部学习记录", destructive = true) {
                                    // Deletion runs straight from this confirmation, with no
                                    // second check.
                                    runWork(working) { deleteAccount(model) }
                                }
                            ),
                            anchor = deleteAnchor
                        )
                    }
                }
            }
        }

        (model.syncInfo.problem ?: notice.value)?.let { ProblemSection(it) }
    }
}

/**
 * Sets working before launching, so the busy state shows at once; the finally block clears it even
 * when the work throws or is cancelled.
 */
private fun runWork(working: MutableState<Boolean>, work: suspend () -> Unit) {
    working.value = true
    AppWork.launch {
        try {
            work()
        } finally {
            working.value = false
        }
    }
}

/** 退出登录；还有没同步的记录时先让用户确认。 */
private fun signOut(
    model: AppModel,
    anchor: Anchor,
    confirmation: MutableState<Confirmation?>,
    working: MutableState<Boolean>,
    discarding: Boolean
) {
    runWork(working) {
        // A null result means sign-out went through; a non-null value is the unsynced amount,
        // which is shown to the user before anything is thrown away.
        val unsynced = model.signOut(discarding)
        // The second argument to AccountText.unsent is true only when the current sync problem
        // equals the fixed too-old-version message exactly; any other problem text gives false.
        if (unsynced != null) confirmation.value = Confirmation(
            title = "还有记录没同步上去",
            message = AccountText.unsent(
                unsynced,
                model.syncInfo.problem ==
                    "这个版本太旧，服务器不再和它同步。请到下载页更新微墨；本机的学习记录都还在，更新后会自动同步。"
            ),
            actions = listOf(
                DialogAction("仍然退出，放弃这些记录", destructive = true) {
                    // Retries with discarding = true, the only call in this file that passes true;
                    // the cancel action does nothing and leaves the account signed in.
                    signOut(model, anchor, confirmation, working, discarding = true)
                },
                DialogAction("先不退出", cancel = true) {}
            ),
            anchor = anchor
        )
    }
}

/**
 * Launches model.decide; Cancel leaves deciding untouched, so cancelling never marks the page
 * busy, while other decisions keep it busy until decide returns or throws.
 */
internal fun decideSignIn(
    model: AppModel,
    deciding: MutableState<String?>,
    decision: AppModel.SignInDecision
) {
    AppWork.launch {
        if (decision != AppModel.SignInDecision.Cancel) deciding.value = ""
        try {
            model.decide(decision)
        } finally {
            deciding.value = null
        }
    }
}

/** 未登录或需要重新登录时的登录入口。 */
@Composable
private fun SignIn(
    symbol: String,
    tint: Color,
    title: String,
    detail: String,
    onSignIn: () -> Unit
) {
    // Both sign-in states use this same footer text.
    val intro = "在 iPhone 上用 Apple 登录的账号：先在 iPhone 的“账号”里加上邮箱，" +
        "就能在这里用这个邮箱登录。"

    ListSection(
        footer = intro,
        first = true
    ) {
        ListRow(
            separator = Separator.text,
            vPad = TallRowPadding
        ) {
            Hero(symbol = symbol, tint = tint, title = title, detail = detail)
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = listMargin(), vertical = 8.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Its enabled state comes from LocalRowsEnabled rather than from a parameter.
            PrimaryButton(
                title = "用邮箱登录",
                modifier = Modifier.fillMaxWidth().height(50.dp),
                systemImage = "mail",
                enabled = LocalRowsEnabled.current,
                onClick = onSignIn
            )
        }
    }
}

/** 图标、标题和说明居中排列的顶部块。 */
@Composable
private fun Hero(symbol: String, tint: Color, title: String, detail: String) {
    val palette = LocalPalette.current
    // Centers a 60 dp tile, a headline title and a subheadline detail, with equal Space.s gaps
    // between them.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = Space.s),
        verticalArrangement = Arrangement.spacedBy(Space.s),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        SymbolTile(symbol, tint, 60.dp, Modifier.padding(bottom = Space.xxs))
        Prose(title, IosTextStyle.headline, palette.label, align = TextAlign.Center)
        Prose(detail, IosTextStyle.subheadline, palette.secondary, align = TextAlign.Center)
    }
}

/** 登录时本机已有学习记录，由用户决定怎么处理。 */
@Composable
private fun Choice(
    result: AccountService.SignInResult,
    anchor: Anchor,
    decide: (AppModel.SignInDecision) -> Unit,
    confirm: (Confirmation) -> Unit
) {
    val palette = LocalPalette.current
    // Discarding local records is never sent directly: this opens a confirmation whose action
    // sends Replace, and both button branches below use it.
    val discard = {
        confirm(
            Confirmation(
                title = "丢弃这台手机上的学习记录？",
                message = "这台手机上还没有同步的记录会永久删除，不能撤销。",
                actions = listOf(
                    DialogAction("丢弃，改用账号里的", destructive = true) {
                        decide(AppModel.SignInDecision.Replace)
                    }
                ),
                anchor = anchor
            )
        )
    }

    // The hint about bringing records into this account appears only when the local records belong
    // to another account.
    ListSection(
        footer = if (result is AccountService.SignInResult.HoldsAnotherAccount) {
            "如果原来的账号已经不在了（比如删除了），选“并入”可以把在这台手机上学的记录带到现在这个账号里。" +
                "在别的设备上学的，要在那台设备上同样操作。"
        } else null,
        first = true
    ) {
        ListRow(
            separator = Separator.text,
            vPad = TallRowPadding
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(Space.xs),
                horizontalAlignment = Alignment.Start
            ) {
                SymbolTile(
                    systemName = "arrow.triangle.merge",
                    color = palette.system.orange,
                    size = 44.dp,
                    modifier = Modifier.padding(bottom = 4.dp)
                )
                // Ready gets no text here, but still gets the tile and, through the else branch
                // below, the Move and discard buttons.
                when (result) {
                    is AccountService.SignInResult.MustChoose -> {
                        Txt("这台手机上和账号里都有学习记录", IosTextStyle.headline, palette.label)
                        Prose(
                            "这台手机上有 ${AccountText.count(result.localEvents)} 条还没有归到任何账号的学习记录，" +
                                "这个账号里也已经有记录。合并之后，两边学过的词都在，每个词按全部作答重新计算。",
                            IosTextStyle.subheadline,
                            palette.secondary
                        )
                    }
                    is AccountService.SignInResult.HoldsAnotherAccount -> {
                        Txt("这台手机上的学习记录属于另一个账号", IosTextStyle.headline, palette.label)
                        Prose(
                            if (result.unsynced > 0)
                                "其中 ${AccountText.count(result.unsynced)} 条还没有同步上去。" +
                                    "换成现在这个账号，那 ${AccountText.count(result.unsynced)} 条会丢失。"
                            else "它们已经全部同步。换成现在这个账号，手机上显示的会是这个账号的记录。",
                            IosTextStyle.subheadline,
                            palette.secondary
                        )
                    }
                    is AccountService.SignInResult.Ready -> Unit
                }
            }
        }

        // MustChoose offers Merge and every other result offers Move; both offer the confirmed
        // discard, and Cancel always comes last without confirmation.
        if (result is AccountService.SignInResult.MustChoose) {
            ButtonRow(
                title = "合并：两边的都保留",
                separator = Separator.text
            ) { decide(AppModel.SignInDecision.Merge) }
            ButtonRow(
                title = "只用账号里的，丢弃这台手机上的",
                destructive = true,
                separator = Separator.text,
                modifier = Modifier.anchor(anchor),
                action = discard
            )
        } else {
            ButtonRow(
                title = "把这些记录并入现在这个账号",
                separator = Separator.text
            ) { decide(AppModel.SignInDecision.Move) }
            ButtonRow(
                title = "丢弃这台手机上的，换成这个账号的",
                destructive = true,
                separator = Separator.text,
                modifier = Modifier.anchor(anchor),
                action = discard
            )
        }
        ButtonRow(
            title = "先不登录"
        ) { decide(AppModel.SignInDecision.Cancel) }
    }
}

/** 已登录账号的邮箱登录设置。 */
@Composable
private fun EmailSection(
    model: AppModel,
    anchor: Anchor,
    confirm: (Confirmation) -> Unit,
    removeEmail: () -> Unit
) {
    val palette = LocalPalette.current
    val navigator = LocalNavigator.current
    // Returns before drawing anything while accountInfo is null, so the section appears only after
    // loadAccountInfo has filled it.
    val info = model.accountInfo ?: return
    // The address comes from the model's remembered value; when the account has an email but none
    // is remembered, the row shows a placeholder and the footer explains why.
    val email = model.rememberedEmail
    val methods = info.signIns
    // True whenever signIns contains "apple", whatever other methods it holds; it gates the
    // remove-email button and the separators above it.
    val appleOnly = "apple" in methods
    ListSection(
        header = "邮箱登录",
        footer = if (info.hasEmail && email == null)
            "服务器不保存邮箱地址，所以这里显示不出来是哪一个。" else null
    ) {
        if (info.hasEmail) {
            ValueRow(
                label = "邮箱",
                symbol = "mail",
                color = palette.system.blue,
                value = email ?: "已添加",
                size = Separator.tile
            )
            TextNavRow(
                title = "更换邮箱",
                separator = Separator.text
            ) { navigator.pushOnce(AddEmailRoute(true)) }
            TextNavRow(
                title = if (info.password) "修改密码" else "设置密码",
                separator = if (info.password || appleOnly) Separator.text else null
            ) { navigator.pushOnce(PasswordRoute) }
            if (info.password) TextNavRow(
                title = "删除密码",
                separator = if (appleOnly) Separator.text else null
            ) { navigator.pushOnce(RemovePasswordRoute) }

            // 账号有 Apple 登录时才能去掉邮箱
            if (appleOnly) {
                // Removal is confirmed first; the action calls removeEmail, which AccountView
                // wires to removeEmailProblem under runWork.
                ButtonRow(
                    title = "不再用邮箱登录",
                    destructive = true,
                    modifier = Modifier.anchor(anchor)
                ) {
                    confirm(
                        Confirmation(
                            title = "不再用邮箱登录？",
                            message = "以后只能用 Apple 登录这个账号，邮箱和它的密码一起去掉。" +
                                "其他设备上的登录会退出。安卓手机上不能用 Apple 登录：" +
                                "这台手机退出后，就登录不回来了。",
                            actions = listOf(
                                DialogAction("去掉邮箱", destructive = true) { removeEmail() }
                            ),
                            anchor = anchor
                        )
                    )
                }
            }
        } else {
            // Without an email this is the section's only row; it passes false to AddEmailRoute,
            // while the change-email row passes true.
            NavRow(
                title = "添加邮箱",
                symbol = "mark_email_unread",
                tint = palette.system.blue,
                detail = "在别的手机上也能用邮箱登录这个账号"
            ) { navigator.pushOnce(AddEmailRoute(false)) }
        }
    }
}

/** 这台设备上是否使用 24 小时制。 */
@Composable
fun uses24Hour(): Boolean {
    val context = LocalContext.current
    // Keyed on context, so the system setting is read once per context, and later changes are not
    // picked up until the context changes.
    return remember(context) { DateFormat.is24HourFormat(context) }
}
