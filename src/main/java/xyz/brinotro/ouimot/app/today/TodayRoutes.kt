package xyz.brinotro.ouimot.app.today

import xyz.brinotro.ouimot.app.settings.ProgressRoute
import xyz.brinotro.ouimot.app.settings.SettingsRoute
import xyz.brinotro.ouimot.app.ui.Route

/**
 * 오늘 화면이 여는 길. 바깥에서 바꿔 끼울 수 있는 슬롯이다.
 */
object TodayRoutes {
    /** 설정을 여는 길. */
    var settings: () -> Route = { SettingsRoute }

    /** 진행을 여는 길. */
    var progress: () -> Route = { ProgressRoute }
}
