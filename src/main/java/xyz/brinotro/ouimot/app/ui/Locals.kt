package xyz.brinotro.ouimot.app.ui

/** The lower-case names some screens use for the shell's locals. */
val localApp get() = LocalApp
val localNavigator get() = LocalNavigator
