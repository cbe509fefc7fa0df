/*
 * Receives PackageInstaller status broadcasts and turns them into one shared problem message. A
 * pending-user-action status opens the system confirmation screen, success clears the message, and
 * any other status stores text(status). Observers read the message through the read-only
 * lastProblem flow, which starts as null.
 */
package xyz.brinotro.ouimot.app.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * PackageInstaller 的安装结果回传到这个接收器。
 * PENDING_USER_ACTION 时直接打开系统的确认界面；
 * 成功时清空 lastProblem，失败时把说明文字放进去。
 */
class InstallResult : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing EXTRA_STATUS defaults to STATUS_FAILURE, which falls to the else branch and
        // gives the generic message.
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // The typed getParcelableExtra exists from API 33; older versions use the
                // deprecated untyped form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                }?.let {
                    // NEW_TASK is required because a receiver's context is not an activity; if the
                    // extra is absent, nothing is launched.
                    context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }

            PackageInstaller.STATUS_SUCCESS -> problem.value = null

            else -> problem.value = text(status)
        }
    }

    companion object {
        /**
         * Held in the companion so the value outlives each receiver instance.
         */
        internal val problem = MutableStateFlow<String?>(null)
        val lastProblem: StateFlow<String?> get() = problem

        /**
         * Unlisted codes, including plain STATUS_FAILURE, map to the generic retry message.
         */
        fun text(status: Int): String = when (status) {
            PackageInstaller.STATUS_FAILURE_CONFLICT ->
                "没有安装：和手机上的微墨对不上（签名不同）。请从下载页重新下载安装。"

            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ->
                "这个版本装不到这台手机上。"

            PackageInstaller.STATUS_FAILURE_STORAGE ->
                "手机空间不够，没有安装。腾出一些空间后再试。"

            PackageInstaller.STATUS_FAILURE_INVALID ->
                "安装包有问题，没有安装。请再试一次。"

            PackageInstaller.STATUS_FAILURE_ABORTED ->
                "没有安装：刚才取消了。想装的时候再点一次。"

            PackageInstaller.STATUS_FAILURE_BLOCKED ->
                "手机不让安装。请在设置里允许微墨安装应用，再试一次。"

            else -> "没有安装成功，请再试一次。"
        }
    }
}
