/*
 * Overload that loads a mock page stamped with the current instant from Instant.now().
 */
package xyz.brinotro.ouimot.app.prep

import java.time.Instant

import xyz.brinotro.ouimot.app.AppModel

internal suspend fun MockPage.Companion.load(
    services: AppModel.Services,
    mockId: String,
): MockPage = MockPage.load(services, mockId, Instant.now())
