/*
 * Builds the Chinese text for the account screens: grouped counts, sign-out warnings about unsent
 * records, and a sync status line and icon name, both read from AppModel.SyncInfo.
 */
package xyz.brinotro.ouimot.app.settings

import xyz.brinotro.ouimot.app.AppModel
import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.util.Locale

/** Words shown in the account screens. */
internal object AccountText {
    /**
     * The US locale fixes comma grouping whatever the device language, so 12345 becomes "12,345".
     */
    fun count(n: Int): String = NumberFormat.getIntegerInstance(Locale.US)
        .format(n)

    /**
     * When upgrade is true, the too-old-version wording replaces the offline one.
     */
    fun unsent(events: Int, upgrade: Boolean) = if (upgrade) {
        "有 ${count(events)} 条学习记录还没有同步到服务器：这个版本太旧，服务器不再和它同步。" +
            "现在退出，这 ${count(events)} 条会丢失。先到下载页更新微墨再退出就不会。"
    } else {
        "有 ${count(events)} 条学习记录还没有同步到服务器（现在连不上）。" +
            "现在退出，这 ${count(events)} 条会丢失。等网络好了再退出就不会。"
    }

    const val appleAccounts =
        "在 iPhone 上用 Apple 登录的账号：先在 iPhone 的“账号”里加上邮箱，就能在这里用这个邮箱登录。"
    const val removeEmail =
        "以后只能用 Apple 登录这个账号，邮箱和它的密码一起去掉。其他设备上的登录会退出。" +
            "安卓手机上不能用 Apple 登录：这台手机退出后，就登录不回来了。"

    /** The one-line sync status. */
    fun statusLine(
        sync: AppModel.SyncInfo,
        h24: Boolean,
        zone: ZoneId = ZoneId.systemDefault(),
    ): String {
        // Shifts the instant into the given zone, which defaults to the system zone, and formats
        // its hour and minute in 12- or 24-hour form.
        fun time(instant: Instant): String {
            val time = instant.atZone(zone)
            return ChineseDates.time(time.hour, time.minute, h24)
        }
        val lastSynced = sync.lastSynced
        // Order decides ties: running beats pending records, which beat a problem.
        return when {
            sync.running -> "正在同步…"
            sync.unsynced > 0 -> "${count(sync.unsynced)} 条记录等待同步"
            lastSynced != null && sync.problem == null ->
                "已同步 · ${time(lastSynced)}"
            sync.problem != null -> lastSynced?.let {
                "上次同步 ${time(it)}"
            } ?: "还没有同步"
            else -> "已同步"
        }
    }

    /**
     * Here a problem is checked before pending records, so both together show the alert symbol.
     */
    fun statusSymbol(sync: AppModel.SyncInfo): String = when {
        sync.running -> "cloud_sync"
        sync.problem != null -> "cloud_alert"
        sync.unsynced > 0 -> "cloud_upload"
        else -> "cloud_done"
    }
}
