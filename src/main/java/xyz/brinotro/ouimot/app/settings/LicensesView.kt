package xyz.brinotro.ouimot.app.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.net.URI
import xyz.brinotro.ouimot.app.ui.Chevron
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.localApp
import xyz.brinotro.ouimot.app.ui.localNavigator
import xyz.brinotro.ouimot.app.ui.localPalette
import xyz.brinotro.ouimot.content.ContentStore

/**
 * 「致谢与许可」：词库数据源（出处 + 许可 + 用法，来自 ContentStore.dataSources）在前，
 * 数据许可摘要 + 链接紧随，再列打包进来的开源软件（名称→SoftwareLicenseView 看原文）。
 */
@Composable
fun LicensesView() {
    val model = localApp.current
    val nav = localNavigator.current
    val palette = localPalette.current
    val context = LocalContext.current
    // 开源软件列表只在首次组合时读取一次。
    val software = remember { ThirdPartySoftware.bundled(context) }
    // services may be null; in that case the whole data block below is skipped and only the
    // software section can appear.
    val content = model.services?.content
    ListPage(title = "致谢与许可", false) {
        content?.let { store ->
            // 数据源列表按 store 缓存。
            val sources = remember(store) { store.dataSources }
            // takeIf turns an empty attribution string into null, so the section gets no footer
            // rather than a blank one.
            ListSection(
                header = "词库数据",
                footer = store.attribution.takeIf { it.isNotEmpty() },
            ) {
                sources.forEachIndexed { i, src ->
                    val sep = if (i < sources.lastIndex) Separator.text else null
                    val url = src.url
                    // A source without a URL still shows the same label, but in a ListRow with no
                    // outbound link.
                    if (url != null) {
                        OutboundRow(url.toString(), separator = sep) { SourceLabel(src) }
                    } else {
                        ListRow(separator = sep) { SourceLabel(src) }
                    }
                }
            }
            // 数据许可摘要，以及许可条款和完整许可文本的链接。
            ListSection {
                ListRow(separator = Separator.text) {
                    Prose(
                        content = LicensesText.adaptation(store.dataLicense),
                        font = IosTextStyle.subheadline,
                        color = palette.label,
                        modifier = Modifier.padding(vertical = 2.dp),
                    )
                }
                // The license-agreement row appears only when the store has a license URL. The
                // final website row is always shown and, being last, passes no separator.
                store.dataLicenseURL?.let { licenseUrl ->
                    OutboundRow(licenseUrl.toString(), separator = Separator.text) {
                        Txt(store.dataLicense + " 许可协议", IosTextStyle.body, palette.label)
                    }
                }
                OutboundRow(Website.licenses) {
                    Txt("完整许可文本与数据下载", IosTextStyle.body, palette.label)
                }
            }
        }
        // With nothing bundled, the software header and footer are omitted entirely instead of
        // showing an empty section.
        if (software.isNotEmpty()) {
            ListSection(
                header = "开源软件",
                footer = "微墨用到了这些开源软件，按各自的许可使用。点开可看版权声明和完整的许可文本。",
            ) {
                software.forEachIndexed { i, sw ->
                    val sep = if (i < software.lastIndex) Separator.text else null
                    // The click lambda is remembered per navigator and software entry, so
                    // recomposition reuses it instead of allocating a new one for each row.
                    ListRow(
                        separator = sep,
                        onClick = remember(nav, sw) { { nav.pushOnce(SoftwareLicenseRoute(sw.name)) } },
                    ) {
                        // weight(1f) lets the name take the leftover width, pushing the one-line
                        // license label and chevron to the trailing edge.
                        Txt(sw.name, IosTextStyle.body, palette.label, modifier = Modifier.weight(1f))
                        Spacer(Modifier.width(Space.xs))
                        Txt(sw.license, IosTextStyle.body, palette.secondary, maxLines = 1)
                        Spacer(Modifier.width(6.dp))
                        Chevron()
                    }
                }
            }
        }
    }
}

/** 单条数据源的「名称 + 许可 · 用法」三行文字（可点的外链行和纯展示行共用）。 */
@Composable
private fun SourceLabel(source: ContentStore.DataSource) {
    val palette = localPalette.current
    Column(Modifier.padding(vertical = 2.dp)) {
        Txt(source.name, IosTextStyle.body, palette.label)
        Spacer(Modifier.height(3.dp))
        Txt(source.license, IosTextStyle.footnote, palette.secondary)
        Spacer(Modifier.height(3.dp))
        Txt(source.use, IosTextStyle.footnote, palette.secondary)
    }
}

// ── 单个开源软件的许可原文 ──────────────────────

/** 一份开源软件的版权声明 + 完整许可文本。正文可选中复制。 */
@Composable
fun SoftwareLicenseView(software: ThirdPartySoftware) {
    val palette = localPalette.current
    // 主页 URL 解析一次；解析失败或没有 host 就不显示链接。
    val url = remember(software.url) { runCatching { URI(software.url) }.getOrNull()?.takeIf { it.host != null } }
    ListPage(title = software.name, false) {
        ListSection {
            ListRow(separator = if (url != null) Separator.text else null) {
                Txt(software.copyright, IosTextStyle.body, palette.label)
            }
            url?.let {
                OutboundRow(software.url) {
                    Txt(it.host + it.path, IosTextStyle.body, palette.label, maxLines = 1)
                }
            }
        }
        // 去掉与上面重复的版权行，剩下的是许可原文。
        ListSection(header = software.license) {
            ListRow {
                SelectionContainer {
                    Txt(
                        text = LicensesText.paragraphs(software.text)
                            .filter { it != software.copyright }
                            .joinToString("\n\n"),
                        style = IosTextStyle.footnote,
                        color = palette.secondary,
                        modifier = Modifier.padding(vertical = Space.xxs),
                    )
                }
            }
        }
    }
}
