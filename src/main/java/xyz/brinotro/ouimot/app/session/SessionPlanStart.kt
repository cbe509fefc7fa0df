package xyz.brinotro.ouimot.app.session

import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.core.SessionPlan

/** 검수 프리뷰 플랜을 만든다. */
internal suspend fun sessionPlanStart(name: String, services: AppModel.Services): SessionPlan? =
    SessionPreview.plan(name, services)
