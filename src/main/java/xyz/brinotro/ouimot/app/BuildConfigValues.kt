/*
 * Reads this app's version name and version code from the package manager's info for its own
 * package.
 */
package xyz.brinotro.ouimot.app

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object BuildConfigValues {
    /**
     * Uses "0" when the package has no version name.
     */
    fun versionName(context: Context): String = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0"
    @Throws(PackageManager.NameNotFoundException::class)
    fun versionCode(context: Context): Long = if (Build.VERSION.SDK_INT >= 28) {
        context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
    } else {
        @Suppress("DEPRECATION")
        context.packageManager.getPackageInfo(context.packageName, 0).versionCode.toLong()
    }
}
