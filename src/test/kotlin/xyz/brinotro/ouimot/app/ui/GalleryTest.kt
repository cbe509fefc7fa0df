package xyz.brinotro.ouimot.app.ui

import android.content.pm.ApplicationInfo
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.Color
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import android.app.Application

/** The gallery start mode: every page draws with the app's kit and shows its content. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GalleryTest {
    @get:Rule val compose = createComposeRule()

    private fun show(screen: String, page: Int = 1, vararg texts: String) {
        compose.setContent { OuimotTheme(false, appFonts()) { Gallery(screen, page) } }
        // The components pages wait for the sample words, read off the main thread.
        compose.waitUntil(20_000) { compose.onAllNodesWithText(texts.first()).fetchSemanticsNodes().isNotEmpty() }
        texts.forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test fun word() = show("components", 1, "例句", "助记", "我的笔记", "看中文")
    @Test fun figures() = show("components", 2, "个词，你现在大概还记得", "今天作答", "再学 5 个新词", "你现在记得")
    @Test fun lists() = show("components", 3, "最近练习", "ramen", "完整历史", "单元", "高频动词")
    @Test fun surfaces() = show("components", 5, "raised", "lifted", "floating", ".inset()", ".well() in .card()")
    @Test fun type() = show("components", 6, "模拟 1", "01 A–D", "2 h 47")
    @Test fun secondLists() = show("components", 8, "情境任务", "共 576 题", "拼写题默拼", "今天 65%")

    @Test fun buttons() {
        show("components", 4, "une maison", "un appartement", "没想起来", "48 个词", "原文依据")
        // A choice tap stores its index and plays the choose haptic; the page stays up.
        compose.onNodeWithText("un appartement").performClick()
        compose.onNodeWithText("une maison").assertExists()
    }

    @Test fun symbols() {
        // The symbol page shows the grid: every mapped SF name under its glyph.
        show("components", 7, "xmark", "checkmark.seal.fill")
    }

    @Test fun samples() {
        show("settings", 1, "设置", "每天学多少", "高压备考", "拼写题默拼")
        // A tap on a pace row moves the check; the rows stay.
        compose.onNodeWithText("冲刺").performClick()
        compose.onNodeWithText("冲刺").assertExists()
    }

    @Test fun card() = show("card", 1, "钥匙", "我认识这个词", "继续", "打字")
    @Test fun today() = show("anything", 1, "中午好", "10月31日 星期六", "开始", "204")

    @Test fun missingSymbol() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // No line in symbol_paths: no outline, while a listed name has one.
        assertNull(SymbolPaths.path(context.resources, "no_such_symbol", true, 500))
        assertNotNull(SymbolPaths.path(context.resources, "star", true, 500))
        // In a debuggable build the glyph's placeholder is the name itself, drawn in red.
        context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        compose.setContent { SymbolGlyph("no_such_symbol", 20.sp, Color.Black, true, 500) }
        compose.onNodeWithText("no_such_symbol").assertExists()
    }
}
