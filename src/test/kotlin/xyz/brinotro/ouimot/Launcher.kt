package xyz.brinotro.ouimot

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.app.MainActivity
import xyz.brinotro.ouimot.app.OuimotApplication
import xyz.brinotro.ouimot.testing.Host

/** `mvn -o test-compile exec:exec@start`: MainActivity under Robolectric, driven by commands. */
object Launcher {
    @JvmStatic fun main(args: Array<String>) {
        // Robolectric's stand-in for the platform's crash handler, which the app's CrashReporter hands on to.
        System.setProperty("robolectric.installDefaultUncaughtExceptionHandler", "true")
        val result = JUnitCore.runClasses(AppSession::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/** Not named *Test, so surefire leaves it alone. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class AppSession {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun run() {
        Host.install()
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Runs the app as a debug build runs (the manifest leaves that to the build), so the crash extra works.
        context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val intent = Intent(context, MainActivity::class.java)
        System.getProperty("ouimot.extras").orEmpty().split(' ').filter { '=' in it }.forEach {
            val (key, value) = it.split('=', limit = 2)
            when {
                value == "true" || value == "false" -> intent.putExtra(key, value.toBoolean())
                value.toIntOrNull() != null -> intent.putExtra(key, value.toInt())
                else -> intent.putExtra(key, value)
            }
        }
        try {
            ActivityScenario.launch<MainActivity>(intent).use { scenario ->
                val app = ApplicationProvider.getApplicationContext<OuimotApplication>().model
                if (intent.getStringExtra("gallery") == null) {
                    val until = System.currentTimeMillis() + 60_000
                    while (app.phase == AppModel.Phase.Starting && System.currentTimeMillis() < until) settle()
                    (app.phase as? AppModel.Phase.Failed)?.let { println("打不开: ${it.message}") }
                }
                settle()
                val listed = System.getProperty("ouimot.commands").orEmpty()
                val commands = if (listed.isBlank()) generateSequence { print("> "); readlnOrNull() }
                    else listed.split(';').asSequence()
                for (line in commands.map { it.trim() }.filter { it.isNotEmpty() }) {
                    if (line == "quit") break
                    runCatching { command(line, scenario) }.onFailure { println("! $line: ${it.message}") }
                    settle()
                }
            }
        } catch (e: Throwable) {
            // As on a device, what the app's main thread throws goes to the default handler: the app's
            // CrashReporter queues a report and hands on to the platform's (Robolectric's), which prints
            // it. The run ends there.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e)
            val queued = File(context.noBackupFilesDir, "crashes").listFiles().orEmpty()
            println("闪退，崩溃报告排队 ${queued.size} 份" + queued.joinToString("") { "\n${it.path}\n${it.readText()}" })
            exitProcess(10)
        }
    }

    private fun command(line: String, scenario: ActivityScenario<MainActivity>) {
        val verb = line.substringBefore(' ')
        val arg = line.substringAfter(' ', "")
        when (verb) {
            "tap" -> first(hasText(arg) or hasContentDescription(arg))
                ?: first(hasText(arg, substring = true) or hasContentDescription(arg, substring = true))
                ?: error("nothing shows \"$arg\"")
            "switch" -> {
                val text = compose.onAllNodes(hasText(arg)).fetchSemanticsNodes().firstOrNull()
                    ?: compose.onAllNodes(hasText(arg, substring = true)).fetchSemanticsNodes().firstOrNull()
                    ?: error("nothing shows \"$arg\"")
                val y = text.positionInRoot.y + text.size.height / 2
                val around = generateSequence(text) { it.parent }.map { it.id }.toList()
                // Of the switches level with the text (unclipped, so also out of sight), the one nearest to it in the tree.
                compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch)).fetchSemanticsNodes()
                    .filter { y - it.positionInRoot.y in 0f..it.size.height.toFloat() }
                    .minByOrNull { switch -> generateSequence(switch) { it.parent }.map { around.indexOf(it.id) }.first { it >= 0 } }
                    ?.config?.get(SemanticsActions.OnClick)?.action?.invoke() ?: error("no switch in the row of \"$arg\"")
            }
            "type" -> (compose.onAllNodes(isFocused()).takeIf { it.fetchSemanticsNodes().isNotEmpty() }
                ?: compose.onAllNodes(hasSetTextAction()))[0].performTextInput(arg)
            "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            "scroll" -> scroll(arg)
            "wait" -> {
                val end = System.currentTimeMillis() + (arg.toLongOrNull() ?: 1000)
                while (System.currentTimeMillis() < end) { compose.mainClock.advanceTimeBy(50); settle() }
            }
            "text", "print" -> compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { print(it, 0) }
            "shot" -> scenario.onActivity {
                val view = it.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val file = File(arg.ifBlank { "shot.png" }).absoluteFile
                file.outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
                println("saved ${file.path}")
            }
            else -> println("commands: tap <text>, switch <text of its row>, type <text>, back, scroll up|down|<text>, wait [ms], text, shot [file.png], quit")
        }
    }

    /** Clicks the first node that [matcher] finds, or gives null. */
    private fun first(matcher: SemanticsMatcher): Unit? =
        compose.onAllNodes(matcher).takeIf { it.fetchSemanticsNodes().isNotEmpty() }?.get(0)?.performClick()?.let { }

    private fun scroll(arg: String) {
        val scrollers = compose.onAllNodes(hasScrollAction())
        val count = scrollers.fetchSemanticsNodes().size
        check(count > 0) { "nothing scrolls here" }
        when (arg) {
            "down", "" -> scrollers[count - 1].performTouchInput { swipeUp() }
            "up" -> scrollers[count - 1].performTouchInput { swipeDown() }
            else -> (0 until count).firstOrNull { runCatching { scrollers[it].performScrollToNode(hasText(arg, substring = true)) }.isSuccess }
                ?: error("\"$arg\" is not in a scrolling list")
        }
    }

    /** The screen's text, one node a line; "*" marks what can be tapped, [开] and [关] a switch's state ([开关]: out of sight). */
    private fun print(node: SemanticsNode, depth: Int) {
        val c = node.config
        val words = listOfNotNull(
            c.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" },
            c.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" },
            if (c.getOrNull(SemanticsProperties.Role) == Role.Switch) when (on(node)) { true -> "[开]"; false -> "[关]"; null -> "[开关]" } else null,
        ).filter { it.isNotBlank() }
        val shown = words.isNotEmpty()
        if (shown) println("  ".repeat(depth) + (if (SemanticsActions.OnClick in c) "* " else "") + words.joinToString(" "))
        node.children.forEach { print(it, if (shown) depth + 1 else depth) }
    }

    /** A switch's state: its toggleable state, or for IosSwitch, which has none, the side its white knob stands on (null out of sight). */
    private fun on(node: SemanticsNode): Boolean? = node.config.getOrNull(SemanticsProperties.ToggleableState)?.let { it == ToggleableState.On }
        ?: if (node.boundsInRoot.width < node.size.width - 1 || node.boundsInRoot.height < node.size.height - 1) null
        else compose.onNode(SemanticsMatcher("switch ${node.id}") { it.id == node.id }).captureToImage().toPixelMap().let { knob ->
            fun light(x: Int) = knob[x, knob.height / 2].run { red + green + blue }
            light(knob.width * 7 / 10) > light(knob.width * 3 / 10)
        }

    /** Lets posted work, off-thread loads and frames finish. */
    private fun settle() = repeat(4) { Thread.sleep(25); compose.waitForIdle() }
}
