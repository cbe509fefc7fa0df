/*
 * Builds the Compose screens for signing in by email code or password, adding or changing the
 * account email, and setting or removing a password. CodeSteps is the shared two-step form: it
 * sends a code to the trimmed address, then takes six digits and passes the address and code to a
 * caller's finish callback, where a null answer counts as success. ProofSection turns the current
 * password or an email code into a ServerClient.Proof, and the account-changing screens keep their
 * action disabled until that proof is present. Requests run in AppWork.launch blocks, and the
 * working and problem state they write back decides what the buttons and the problem section show.
 */
package xyz.brinotro.ouimot.app.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.ImeAction
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.app.ui.localApp
import xyz.brinotro.ouimot.app.ui.localNavigator
import xyz.brinotro.ouimot.app.ui.localPalette
import xyz.brinotro.ouimot.sync.ServerClient

/**
 * Email sign-in, adding or changing the email, and passwords.
 */

/**
 * The code step, shared by every screen that needs one: email + "send code",
 * then 6 digits + a button. [finish] takes the address the code was sent to and
 * the code; it answers null on success, or an error.
 */
@Composable
private fun CodeSteps(action: String, finish: suspend (email: String, code: String) -> String?) {
    val model = localApp.current
    // The email starts from model.rememberedEmail, or empty when there is none. rememberSaveable
    // keeps the email, code, sent address and countdown across recreation, while problem and
    // working start fresh.
    var email by rememberSaveable { mutableStateOf(model.rememberedEmail ?: "") }
    var code by rememberSaveable { mutableStateOf("") }
    // Holds the trimmed address of the last successful send. Null hides the code section. submit
    // reads this instead of the email box, so editing the box after sending does not change the
    // address passed to finish.
    var sentTo by rememberSaveable { mutableStateOf<String?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    var working by remember { mutableStateOf(false) }
    var wait by rememberSaveable { mutableIntStateOf(0) }   // seconds until "send again" can be pushed
    val emailFocus = remember { FocusRequester() }
    val codeFocus = remember { FocusRequester() }

    // The guards repeat the button's enabled rule, so the keyboard Send action cannot resend while
    // busy, blank or counting down. On failure only the problem changes, so the user can retry at
    // once.
    fun send() {
        val address = email.trim()
        if (address.isEmpty() || working || wait > 0) return
        working = true
        AppWork.launch {
            val error = model.sendEmailCode(address)
            problem = EmailText.readable(error)
            working = false
            if (error == null) {
                sentTo = address
                code = ""
                // Starting at 60 makes the effect below count down one second per step.
                wait = 60
            }
        }
    }

    // submit returns quietly until a code has been sent and exactly six characters are entered,
    // and it ignores a second call while one is running.
    fun submit() {
        val address = sentTo ?: return
        if (code.length != 6 || working) return
        working = true
        AppWork.launch {
            val error = finish(address, code)
            problem = EmailText.readable(error)
            working = false
            if (error != null) code = ""   // failed: clear the code for another try
        }
    }

    // The "send again" countdown ticks on its own.
    LaunchedEffect(wait) {
        // Keying the effect on wait means each decrement restarts it. For example, 60 runs as
        // sixty one-second steps down to 0, and at 0 the effect does nothing.
        if (wait > 0) {
            delay(1000)
            wait -= 1
        }
    }

    // Each screen opens with the email box ready; once a code is out, the box
    // that needs typing is next (the on-change handler below submits at six).
    LaunchedEffect(Unit) { runCatching { emailFocus.requestFocus() } }
    // requestFocus can throw when its requester is not attached to a composed field yet.
    // runCatching drops that failure, so focus is only a convenience.
    LaunchedEffect(sentTo) { if (sentTo != null) runCatching { codeFocus.requestFocus() } }

    ListSection(
        footer = sentTo?.let { "验证码已发到 $it，10 分钟内有效。没收到的话，看看垃圾邮件。" },
    ) {
        FieldRow(
            label = "邮箱地址",
            value = email,
            onValue = { email = it },
            kind = FieldKind.Email, separator = Separator.text,
            focus = emailFocus, action = ImeAction.Send, onSubmit = ::send,
        )
        // The label has three states: before the first send, during the countdown (showing the
        // seconds left), and once the resend is free again.
        ButtonRow(
            if (sentTo == null) "发送验证码"
            else if (wait > 0) "重新发送（${wait} 秒）" else "重新发送验证码",
            enabled = !working && wait == 0 && email.isNotBlank(),
            action = ::send,
        )
    }
    if (sentTo != null) {
        ListSection {
            // EmailText.digits filters whatever is typed or pasted. Reaching six characters
            // submits at once, so the button is only a fallback.
            FieldRow(
                label = "6 位验证码",
                value = code,
                onValue = { code = EmailText.digits(it); if (code.length == 6 && !working) submit() },
                kind = FieldKind.Code, separator = Separator.text,
                focus = codeFocus,
            )
            ButtonRow(action, enabled = !working && code.length == 6, action = ::submit)
        }
    }
    problem?.let { ProblemSection(it) }
}

/** "用邮箱登录": sign in with a code, or with a password if one is set. */
@Composable
fun EmailSignInView() {
    // When signing in with a password, the email is kept across recreation but the password is
    // not.
    val model = localApp.current
    val navigator = localNavigator.current
    var usePassword by rememberSaveable { mutableStateOf(false) }
    var email by rememberSaveable { mutableStateOf(model.rememberedEmail ?: "") }
    var password by remember { mutableStateOf("") }
    var problem by remember { mutableStateOf<String?>(null) }
    var working by remember { mutableStateOf(false) }

    // On success this pops the screen. On failure it clears the password but keeps the email.
    fun signIn() {
        if (working || email.isEmpty() || password.isEmpty()) return
        working = true
        AppWork.launch {
            val error = model.signInWithPassword(email.trim(), password)
            problem = EmailText.readable(error)
            working = false
            if (error == null) navigator.pop() else password = ""
        }
    }

    ListPage("用邮箱登录", false, working) {
        ListSection(
            footer = if (usePassword)
                "密码要先在“账号”里设好。忘了密码就用验证码登录，再设一个新的。"
            else
                "第一次用这个邮箱登录，会新建一个账号。服务器不保存你的邮箱地址。",
            card = false,
        ) {
            // Index 1 selects password mode and index 0 selects code mode. Switching does not
            // clear the email or password state.
            SegmentedPicker(
                options = listOf("验证码", "密码"),
                selected = if (usePassword) 1 else 0,
                onSelect = { usePassword = it == 1 },
            )
        }
        if (usePassword) {
            ListSection {
                FieldRow(
                    label = "邮箱地址",
                    value = email, onValue = { email = it },
                    kind = FieldKind.Email, separator = Separator.text,
                    action = ImeAction.Next,
                )
                FieldRow(
                    label = "密码",
                    value = password, onValue = { password = it },
                    kind = FieldKind.Password, separator = Separator.text,
                    action = ImeAction.Go, onSubmit = ::signIn,
                )
                ButtonRow("登录", enabled = !working && email.isNotEmpty() && password.isNotEmpty(), action = ::signIn)
            }
            problem?.let { ProblemSection(it) }
        } else {
            // In code mode the whole flow goes to CodeSteps, and EmailSignInSubmit's invoke serves
            // as its finish callback.
            CodeSteps("登录", EmailSignInSubmit(model, navigator)::invoke)
        }
    }
}

/** Asks the owner to confirm: the current password if there is one, otherwise
 *  an email code. [onProof] gets the proof, or null when there is none. */
@Composable
private fun ProofSection(
    hasPassword: Boolean,
    proof: ServerClient.Proof?,
    onProof: (ServerClient.Proof?) -> Unit,
) {
    val palette = localPalette.current
    var password by remember { mutableStateOf("") }
    var forgot by rememberSaveable { mutableStateOf(false) }
    // The password route shows while the account has a password and the user has not chosen the
    // code route. forgot survives recreation.
    if (hasPassword && !forgot) {
        ListSection("先确认是你") {
            // Each keystroke reports a Password proof, or null once the field is emptied. Any
            // typed text is enough to enable the caller's button, because nothing here checks the
            // password.
            FieldRow(
                label = "当前密码", value = password,
                onValue = { password = it; onProof(it.takeIf(String::isNotEmpty)?.let(ServerClient.Proof::Password)) },
                kind = FieldKind.Password, separator = Separator.text,
            )
            ButtonRow("忘了密码？用验证码确认") {
                forgot = true
                onProof(null)   // drop any password proof typed so far
            }
        }
    } else if (proof == null) {
        // No password to check, or it was forgotten: confirm with a code instead.
        ListSection(
            "先确认是你",
            footer = "验证码会发到这个账号现在的邮箱。",
        )
        // The callback makes no request of its own and returns null right away. CodeSteps
        // therefore treats it as success, and the address and code travel inside the proof to the
        // caller's later request. Once the proof is set, the else branch replaces this form.
        CodeSteps("确认") { address, code -> onProof(ServerClient.Proof.Code(address, code)); null }
    } else {
        ListSection("先确认是你") {
            LabelRow(
                "已确认是你",
                systemImage = "checkmark.circle.fill", color = palette.good,
            )
        }
    }
}

/** 添加邮箱 / 更换邮箱: a code for the new address; changing it takes the
 *  owner's proof first. */
@Composable
fun AddEmailView(changing: Boolean) {
    val model = localApp.current
    val navigator = localNavigator.current
    // The state object is kept next to the delegated variable so it can be handed to
    // AddEmailSubmit.
    val proofState = remember { mutableStateOf<ServerClient.Proof?>(null) }
    var proof by proofState
    ListPage(if (changing) "更换邮箱" else "添加邮箱", false) {
        // A null accountInfo counts as having no password, which sends the proof step straight to
        // the code route.
        if (changing) ProofSection(model.accountInfo?.password == true, proof, onProof = { proof = it })
        ListSection(
            if (changing) "新的邮箱" else null,
            footer = if (changing)
                "换成新的邮箱后，用新邮箱登录，密码不变。其他设备上的登录会退出，要重新登录。"
            else
                "加上邮箱后，在别的手机上也能用这个邮箱登录同一个账号，进度是同一份。服务器不保存你的邮箱地址。",
        )
        // When changing the email, the form for the new address appears only after a proof exists.
        if (!changing || proof != null) {
            CodeSteps(if (changing) "换成这个邮箱" else "加上这个邮箱", AddEmailSubmit(model, changing, navigator, proofState)::invoke)
        }
    }
}

/** 设置密码 / 修改密码: the owner's proof, then a new password of 8 to 128
 *  characters, typed twice. */
@Composable
fun PasswordView() {
    val model = localApp.current
    val navigator = localNavigator.current
    val palette = localPalette.current
    // This value is read once at first composition, so the title stays fixed even if accountInfo
    // changes later. ProofSection below reads the live value instead.
    val hadPassword = remember { model.accountInfo?.password == true }
    var proof by remember { mutableStateOf<ServerClient.Proof?>(null) }
    val newPasswordState = remember { mutableStateOf("") }
    var newPassword by newPasswordState
    var confirm by remember { mutableStateOf("") }
    val problemState = remember { mutableStateOf<String?>(null) }
    var problem by problemState
    val workingState = remember { mutableStateOf(false) }
    var working by workingState

    // This counts code points rather than UTF-16 units. For example, eight emoji outside the Basic
    // Multilingual Plane give 8 here but a string length of 16, so they meet the 8-character
    // minimum.
    val length = newPassword.codePointCount(0, newPassword.length)

    ListPage(if (hadPassword) "修改密码" else "设置密码", false, working) {
        ProofSection(model.accountInfo?.password == true, proof, onProof = { proof = it })
        ListSection(
            "新密码",
            footer = "8 到 128 个字符，什么字符都行。服务器只保存密码的摘要，看不到密码本身。",
        ) {
            FieldRow(
                label = "新密码", value = newPassword, onValue = { newPassword = it },
                kind = FieldKind.NewPassword, separator = Separator.text,
                action = ImeAction.Next,
            )
            FieldRow(label = "再输一遍", value = confirm, onValue = { confirm = it }, kind = FieldKind.NewPassword)
        }
        // The mismatch note appears only once the confirmation has text, not while it is still
        // empty.
        ListSection(
            footerContent = if (confirm.isNotEmpty() && newPassword != confirm) {
                { ListFooter("两次输入的不一样。") }
            } else null,
        ) {
            // Saving needs a proof, a length from 8 to 128 code points and two matching entries,
            // and it stays off while a save is running.
            ButtonRow(
                "保存密码",
                enabled = !working && proof != null && length in 8..128 && newPassword == confirm,
            ) {
                // The proof is read again at click time. The early return covers a null proof even
                // though the enabled rule already requires one.
                val current = proof ?: return@ButtonRow
                working = true
                // working is set before launching. The state objects themselves are passed so
                // PasswordSubmit can write the new password, problem and working state back.
                AppWork.launch(block = PasswordSubmit(model, current, navigator, newPasswordState, problemState, workingState)::invoke)
            }
        }
        problem?.let { ProblemSection(it) }
    }
}

/** 删除密码: the owner's proof, then the consequence in plain words. */
@Composable
fun RemovePasswordView() {
    val model = localApp.current
    val navigator = localNavigator.current
    var proof by remember { mutableStateOf<ServerClient.Proof?>(null) }
    val problemState = remember { mutableStateOf<String?>(null) }
    var problem by problemState
    val workingState = remember { mutableStateOf(false) }
    var working by workingState

    ListPage("删除密码", false, working) {
        // Passing true makes ProofSection ask for the current password first, with the code route
        // offered as the alternative.
        ProofSection(true, proof, onProof = { proof = it })
        ListSection(
            footer = "删除后，用邮箱登录时只能用验证码。",
        ) {
            // The destructive button unlocks only after a proof is present and stays off while the
            // request runs.
            ButtonRow("删除密码", destructive = true, enabled = !working && proof != null) {
                val current = proof ?: return@ButtonRow
                working = true
                AppWork.launch(block = RemovePasswordSubmit(model, current, navigator, problemState, workingState)::invoke)
            }
        }
        problem?.let { ProblemSection(it) }
    }
}
