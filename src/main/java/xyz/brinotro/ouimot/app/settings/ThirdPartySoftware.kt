/*
 * Reads the bundled open-source license list from an app asset, turns the JSON array into entries,
 * and keeps the result in a process-wide cache. Callers go through bundled, which uses the cache
 * or calls load; load reads the file and hands the text to parse.
 */
package xyz.brinotro.ouimot.app.settings

import android.content.Context
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** 同梱 OSS のライセンス情報（assets/third-party-software.json）。 */
data class ThirdPartySoftware(
    val name: String,
    val url: String,
    val license: String,
    val copyright: String,
    val text: String,
) {
    companion object {
        /**
         * Marked volatile so every thread sees the list once it is set; two threads that race may
         * both load, and the last write stays.
         */
        @Volatile private var cache: List<ThirdPartySoftware>? = null

        /** assets/third-party-software.json を読む（失敗・空なら空リスト）。結果はキャッシュする。 */
        fun bundled(context: Context): List<ThirdPartySoftware> =
            cache ?: load(context).also { cache = it }

        private fun load(context: Context): List<ThirdPartySoftware> {
            // Any failure to open or read the asset becomes an empty list, and that empty list is
            // cached too.
            val text = runCatching {
                context.assets.open("third-party-software.json").use { String(it.readBytes(), Charsets.UTF_8) }
            }.getOrNull() ?: return emptyList()
            return parse(text)
        }

        /** JSON テキストをモデルに変換する。配列でない・壊れる場合は空。name と license が無い要素は除く。 */
        fun parse(text: String): List<ThirdPartySoftware> {
            // Broken JSON or a top level that is not an array gives an empty list.
            val array = runCatching { Json.parseToJsonElement(text) as? JsonArray }.getOrNull() ?: return emptyList()
            return array.mapNotNull { el ->
                val obj = el as? JsonObject ?: return@mapNotNull null
                // Only JSON string values count, so "name": 5 drops the element and a missing url
                // becomes empty.
                fun field(key: String): String? = (obj[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
                ThirdPartySoftware(
                    name = field("name") ?: return@mapNotNull null,
                    url = field("url").orEmpty(),
                    license = field("license") ?: return@mapNotNull null,
                    copyright = field("copyright").orEmpty(),
                    text = field("text").orEmpty(),
                )
            }
        }
    }
}
