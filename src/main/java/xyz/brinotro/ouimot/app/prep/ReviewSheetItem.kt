/*
 * Looks up request.itemId via content.examItem, returning null instead of throwing when the lookup
 * fails.
 */
package xyz.brinotro.ouimot.app.prep

import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.content.ExamItem
import xyz.brinotro.ouimot.content.examItem

internal suspend fun reviewSheetItem(services: AppModel.Services, request: ReviewRequest): ExamItem? =
  runCatching { services.content.examItem(request.itemId) }.getOrNull()
