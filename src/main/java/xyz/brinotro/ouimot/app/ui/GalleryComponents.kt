package xyz.brinotro.ouimot.app.ui

import android.content.Context
import android.util.Log
import xyz.brinotro.ouimot.app.platform.ContentPack
import xyz.brinotro.ouimot.content.ContentStore

/**
 * Any failure installing or reading content is logged and yields null.
 */
suspend fun loadSamples(context: Context): Samples? =
    runCatching { Samples(ContentStore(ContentPack.install(context))) }
        .onFailure { Log.e("Gallery", "content", it) }
        .getOrNull()
