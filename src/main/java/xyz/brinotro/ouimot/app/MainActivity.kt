package xyz.brinotro.ouimot.app

import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.LaunchedEffect
import xyz.brinotro.ouimot.app.crash.CrashReporter
import xyz.brinotro.ouimot.app.feed.BarIcons
import xyz.brinotro.ouimot.app.ui.Gallery
import xyz.brinotro.ouimot.app.ui.OuimotTheme
import xyz.brinotro.ouimot.app.ui.Root
import xyz.brinotro.ouimot.app.ui.SymbolPaths
import xyz.brinotro.ouimot.app.ui.appFonts

// The only activity: shows Gallery when started with a "gallery" extra, otherwise Root.
class MainActivity : ComponentActivity() {
    // Deliberate crashes are only allowed in debuggable builds.
    private val debuggable: Boolean
        get() = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    private val app get() = (application as OuimotApplication).model

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Checked first, before the bars or any content are set up.
        if (debuggable && intent.getBooleanExtra("crash", false)) CrashReporter.crashOnPurpose()

        // The "dark" extra forces dark bars and theme regardless of the system setting.
        val dark = intent.getBooleanExtra("dark", false)
        // The infix "and" binds tighter than "==", so uiMode is masked before the comparison.
        bars(dark || resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES)

        // Android 10+ may draw a contrast scrim behind the navigation bar; turn it off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            window.isNavigationBarContrastEnforced = false

        // Loaded before setContent so the paths are ready when content is first composed.
        SymbolPaths.preload(applicationContext.resources)
        val gallery = intent.getStringExtra("gallery")
        // Gallery mode never starts the model; this is also where the lazy model is first created.
        if (gallery == null) app.start()
        setContent {
            // Shadows the outer value; the "dark" extra still forces dark mode here.
            val dark = dark || isSystemInDarkTheme()
            // Re-apply the bar styles and icons whenever the effective dark mode changes,
            // since the styles set in onCreate() do not follow it on their own.
            LaunchedEffect(dark) {
                bars(dark)
                BarIcons.apply(window, dark)
            }
            OuimotTheme(dark = dark, fonts = appFonts()) {
                when {
                    // Shows page 1 when no "page" extra is given.
                    gallery != null -> Gallery(gallery, intent.getIntExtra("page", 1))
                    else -> Root(app)
                }
            }
        }
    }

    // Edge-to-edge with transparent status and navigation bars styled for the given mode.
    private fun bars(dark: Boolean) {
        val style = if (dark) SystemBarStyle.dark(Color.TRANSPARENT) else SystemBarStyle.light(
            Color.TRANSPARENT, Color.TRANSPARENT
        )
        enableEdgeToEdge(statusBarStyle = style, navigationBarStyle = style)
    }

    override fun onStart() {
        super.onStart()
        // Syncs each time the activity becomes visible.
        app.syncNow()
    }

    override fun onStop() {
        super.onStop()
        // Syncs each time the activity stops being visible.
        app.syncBeforeSuspension()
    }

}
