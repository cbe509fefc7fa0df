/*
 * Shows a sheet where the user reports a problem with one word: picking a kind, writing an
 * optional note and sending both to the server through the app model. The screen has three states:
 * a sign-in prompt when no account is signed in, the kind picker with its text field, and a
 * confirmation once sending succeeds. The picked kind, the note and the sent flag use saveable
 * state, so they survive recreation. The in-flight flag and error text live only as long as the
 * composition. The caller supplies the coroutine scope for sending, plus the callbacks run on
 * success and on close.
 */
package xyz.brinotro.ouimot.app.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.app.settings.AccountRoute
import xyz.brinotro.ouimot.app.ui.Chevron
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalApp
import xyz.brinotro.ouimot.app.ui.LocalFonts
import xyz.brinotro.ouimot.app.ui.LocalNavigator
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.SfSymbol
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Symbol
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.rowButton
import xyz.brinotro.ouimot.app.ui.textStyle
import xyz.brinotro.ouimot.content.Word
import xyz.brinotro.ouimot.core.trimmingWhitespacesAndNewlines

/**
 * Each pair holds the value sent to the server and the label shown in the picker; list order is
 * display order, and the default kind "meaning" is the first entry.
 */
private val kinds = listOf(
    "meaning" to "释义不对或不好",
    "spelling" to "拼写、词性或冠词",
    "audio" to "发音",
    "picture" to "图片",
    "example" to "例句或填空",
    "other" to "其他",
)

@Composable
fun FeedbackView(word: Word, reportId: String, scope: CoroutineScope, onSent: () -> Unit, onClose: () -> Unit) {
    val app = LocalApp.current
    val p = LocalPalette.current
    val nav = LocalNavigator.current

    // Starts on the first kind, so a report always carries a kind even if the user never taps the
    // picker.
    var kind by rememberSaveable { mutableStateOf("meaning") }
    var message by rememberSaveable { mutableStateOf("") }
    // Not saved across recreation, unlike kind, message and sent; it only gates the send button
    // while a request runs.
    var sending by remember { mutableStateOf(false) }
    var errorText by remember { mutableStateOf<String?>(null) }
    var sent by rememberSaveable { mutableStateOf(false) }

    // Read on each recomposition, so signing in elsewhere switches the body from the sign-in
    // prompt to the form.
    val signedIn = app.accountStatus == AppModel.AccountStatus.SignedIn

    // An empty note is allowed; the placeholder tells the user the text is optional.
    fun send() {
        sending = true
        errorText = null
        // The note is trimmed first, then cut to at most 2000 chars, counted as UTF-16 units.
        var text = message.trimmingWhitespacesAndNewlines().take(2000)
        // Don't leave half a surrogate pair at the cut.
        if (text.isNotEmpty() && Character.isHighSurrogate(text.last())) text = text.dropLast(1)
        // Runs on the caller's scope, so the request's lifetime follows that scope rather than
        // this composable.
        scope.launch {
            // sendFeedback returns null on success or a problem text otherwise; a thrown exception
            // is turned into its own problem text on the next lines, so both failure paths end in
            // errorText.
            val result = runCatching { app.sendFeedback(reportId, word.id, kind, text) }
            val err = result.exceptionOrNull()
            val problem = if (err != null) "没有发出去（$err）。" else result.getOrNull()
            // A null problem also clears any earlier error, so a successful retry removes the red
            // footer.
            errorText = problem
            sending = false
            // Only success marks the report sent; a failure keeps the form and the note so the
            // user can retry.
            sent = problem == null
            if (problem == null) {
                onSent()
            }
        }
    }

    val margin = listMargin()
    Column(Modifier.fillMaxSize()) {
        // 取消/关闭 + 词 + 发送
        Box(Modifier.fillMaxWidth().padding(start = margin, end = margin, top = Space.m).height(44.dp)) {
            // After success the left button reads close instead of cancel, but it calls onClose
            // either way.
            BarTextButton(
                if (sent) "关闭" else "取消",
                Modifier.align(Alignment.CenterStart),
                onClick = onClose,
            )
            Txt(
                word.displayFr,
                IosTextStyle.headline,
                p.label,
                align = TextAlign.Center,
                maxLines = 1,
                modifier = Modifier.align(Alignment.Center).padding(horizontal = 88.dp),
            )
            if (signedIn && !sent) {
                // Disabled while a request is in flight, so repeated taps cannot launch duplicate
                // sends; hidden once sent or when signed out.
                BarTextButton("发送", Modifier.align(Alignment.CenterEnd), enabled = !sending, onClick = { send() })
            }
        }
        // The navigation bar height plus Space.xl pads the bottom, so the last section can scroll
        // above the system bar.
        val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
        val contentScroll = rememberScrollState()
        Column(
            Modifier.fillMaxWidth().weight(1f)
                .imePadding()
                .verticalScroll(contentScroll)
                .padding(top = 20.dp, bottom = bottomInset + Space.xl),
            verticalArrangement = Arrangement.spacedBy(35.dp),
        ) {
            if (!signedIn) {
                InsetSection(modifier = Modifier.padding(top = 25.dp)) {
                    Box(
                        Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = margin, vertical = 14.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        Txt("报告会发到服务器，需要先登录。", IosTextStyle.body, p.secondary)
                    }
                    SectionDivider()
                    Row(
                        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).rowButton(onClick = { onClose(); nav.pushOnce(AccountRoute) }).padding(horizontal = margin),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Txt("去登录", IosTextStyle.body, p.label, modifier = Modifier.weight(1f))
                        Chevron()
                    }
                }
            } else if (sent) {
                InsetSection(modifier = Modifier.padding(top = 25.dp)) {
                    Row(modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = margin), verticalAlignment = Alignment.CenterVertically) {
                        SfSymbol("checkmark.circle", 26.sp, p.accent, weight = FontWeight.Normal)
                        Spacer(Modifier.width(Space.m))
                        Txt("收到了，谢谢。", IosTextStyle.body, p.label)
                    }
                }
            } else {
                // Kind picker
                InsetSection(header = "哪里有问题") {
                    kinds.forEachIndexed { index, (value, label) ->
                        if (index > 0) SectionDivider()
                        Row(
                            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).rowButton(onClick = { kind = value })
                                .semantics { selected = kind == value }
                                .padding(horizontal = margin),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Txt(label, IosTextStyle.body, p.label, modifier = Modifier.weight(1f))
                            if (kind == value) Symbol("check", 24.sp, p.accent, false, weight = FontWeight.SemiBold)
                        }
                    }
                }
                // Message
                InsetSection(
                    footer = errorText?.let { { SectionFooter(it, p.system.red) } },
                ) {
                    val msgStyle = textStyle(IosTextStyle.body.size, p.label, FontWeight.Normal, LocalFonts.current.text, lineHeight = IosTextStyle.body.lineHeight)
                    BasicTextField(
                        value = message,
                        onValueChange = { message = it },
                        textStyle = msgStyle,
                        cursorBrush = SolidColor(p.accent),
                        minLines = 3,
                        maxLines = 8,
                        decorationBox = { inner ->
                            Box(Modifier.padding(horizontal = margin, vertical = 14.dp), contentAlignment = Alignment.TopStart) {
                                // The placeholder and the inner field share one top-start Box, so
                                // the hint sits where typing begins and disappears with the first
                                // character.
                                if (message.isEmpty()) Txt("说说是什么问题，应该是什么（可以不写）", IosTextStyle.body, p.tertiary)
                                inner()
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}
