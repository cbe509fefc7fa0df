package xyz.brinotro.ouimot.app.prep

import xyz.brinotro.ouimot.app.AppModel

/** Loads the prep home page via [HomePage.load]. */
internal suspend fun loadHomePage(services: AppModel.Services): HomePage = HomePage.load(services)
