package xyz.brinotro.ouimot.app.feed

import android.view.Window
import androidx.core.view.WindowCompat

/**
 * The appearance of the system bar icons: the last added request decides, otherwise the
 * theme does.
 *
 * - `lightStatus`: the status bar icons are light.
 * - `lightNavigation`: `null` = follow the theme.
 * - `dark`: the theme to fall back on when the request is applied or withdrawn.
 */
object BarIcons {

    /**
     * Not a data class, so remove matches this same instance, not an equal one.
     */
    class Request(
        var lightStatus: Boolean,
        var lightNavigation: Boolean?,
        var dark: Boolean,
    )

    /** Layered: only the top one is respected. */
    private val requests = ArrayList<Request>()

    fun add(window: Window, request: Request) {
        requests.add(request)
        apply(window, request.dark)
    }

    fun remove(window: Window, request: Request) {
        requests.remove(request)
        // After removal the request below decides. If none is left, the removed request's dark is
        // the fallback.
        apply(window, request.dark)
    }

    /**
     * Both bars are set at each call.
     * [dark] is the fallback when no request decides.
     */
    fun apply(window: Window, dark: Boolean) {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        val top = requests.lastOrNull()
        // The flag means dark icons for a light bar, hence the negations. Light icons or a dark
        // theme give false.
        controller.isAppearanceLightStatusBars = if (top != null)
            !top.lightStatus else !dark
        val nav = top?.lightNavigation
        // A top request with null lightNavigation falls back on the theme for this bar only.
        controller.isAppearanceLightNavigationBars = if (top != null && nav != null)
            !nav else !dark
    }
}
