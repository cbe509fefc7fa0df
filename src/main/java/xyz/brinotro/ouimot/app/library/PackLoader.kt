/*
 * Builds one pack's page data: finds the pack by slug, loads its words and their stored states,
 * and computes today's learning day in the device time zone. An unknown slug or any thrown failure
 * gives null.
 */
package xyz.brinotro.ouimot.app.library

import java.time.Instant
import java.util.TimeZone

import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.core.JSONValue

internal suspend fun loadPackPage(services: AppModel.Services, slug: String): PackPage? =
    runCatching {
        val pack = services.content.packs().firstOrNull { it.slug == slug } ?: return@runCatching null
        val list = services.content.words(pack.number)
        val states = services.store.states(list.map { it.id })
        val day = services.rules.learningDay(Instant.now().toEpochMilli(), TimeZone.getDefault())
        // Only a stored Bool(true) turns writing on; any other or missing value leaves it off.
        val writing = services.store.setting(writingKey(slug, pack = true)) == JSONValue.Bool(true)
        PackPage(pack, list, states, day, writing)
    }.getOrNull()
