/*
 * Fixed web page addresses built at compile time from one shared base.
 */
package xyz.brinotro.ouimot.app.settings

object Website {
    private const val base = "https://ouimot.example/"

    const val privacy: String = base + "privacy"
    const val support: String = base + "support"
    const val licenses: String = base + "licenses"
}
