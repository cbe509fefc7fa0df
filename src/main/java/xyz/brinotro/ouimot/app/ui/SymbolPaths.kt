package xyz.brinotro.ouimot.app.ui

import android.content.res.Resources
import android.util.Log
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.vector.PathParser
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.floor
import xyz.brinotro.ouimot.app.R

/**
 * Symbol box metrics and outlines, read from a raw resource of path strings keyed by name, fill
 * and weight.
 */
object SymbolPaths {

    /**
     * Outline coordinates use 960 units per em, so path data is scaled by em / 960 to draw.
     */
    const val UNITS_PER_EM = 960f
    const val ASCENDER = 1.1f
    const val DESCENDER = 0.1f

    fun width(em: Float) = floor(em).toInt()

    /**
     * Rounds em × 1.1 to the nearest point, ties down; em 20 gives 22, em 15 gives 16.
     */
    fun baseline(em: Float) = -floor(-em * ASCENDER + 0.5f).toInt()

    /**
     * Adds em × 0.1 rounded, ties up, below the baseline; em 20 gives 22 + 2 = 24.
     */
    fun height(em: Float) = baseline(em) + floor(em * DESCENDER + 0.5f).toInt()

    /** Where that box lands inside [boxWidth] once it is whole-point and centred. */
    fun left(em: Float, boxWidth: Int) = (boxWidth - (width(em) and 1.inv())) shr 1

    /** The entry for [name], using the baked weight closest to [weight]. */
    private fun key(name: String, filled: Boolean, weight: Int): String =
        "$name ${if (filled) 1 else 0} ${weights.minBy { abs(it - weight) }}"

    /** The baked weight variants. */
    private val weights = intArrayOf(400, 500, 600, 700)

    /**
     * Volatile so a map published by one thread is seen whole by the others.
     */
    @Volatile private var data: Map<String, String>? = null

    /**
     * Double-checked, so the resource is read at most once, even when preload and a draw race.
     */
    private fun data(resources: Resources): Map<String, String> =
        data ?: synchronized(this) { data ?: read(resources).also { data = it } }

    private fun read(resources: Resources): Map<String, String> {
        val map = HashMap<String, String>(2048)
        resources.openRawResource(R.raw.symbol_paths).bufferedReader().useLines { lines ->
            lines.forEach { line ->
                val at = line.indexOf(' ', line.indexOf(' ') + 1)
                // The key is the first three space-separated fields, "name fill weight"; the rest
                // of the line is the path.
                val cut = if (at < 0) -1 else line.indexOf(' ', at + 1)
                // Lines with fewer than three spaces have no path and are skipped.
                if (cut > 0) map[line.substring(0, cut)] = line.substring(cut + 1)
            }
        }
        return map
    }

    /** Warm the directory off the main thread, so the first symbols do not pause the frame. */
    fun preload(resources: Resources) {
        Thread({ data(resources) }, "symbol-paths").start()
    }

    /**
     * Only the filled, weight-500 entry is probed; other variants may still be absent.
     */
    fun has(resources: Resources, name: String): Boolean =
        key(name, true, 500) in data(resources)

    private val paths = ConcurrentHashMap<String, Path>()

    /**
     * The weight snaps to the nearest baked one, ties going lower, so 450 uses 400.
     */
    fun path(resources: Resources, name: String, filled: Boolean, weight: Int): Path? {
        val key = key(name, filled, weight)
        // Two threads missing at once may both parse; either result ends up cached.
        paths[key]?.let { return it }
        val path = PathParser().parsePathString(data(resources)[key] ?: run {
            Log.w("SfSymbols", "no outline for \"$name\": add it to SfSymbols.material or run tools/symbol-paths.py")
            return null
        }).toPath()
        paths[key] = path
        return path
    }
}
