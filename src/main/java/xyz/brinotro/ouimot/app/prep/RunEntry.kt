package xyz.brinotro.ouimot.app.prep

import xyz.brinotro.ouimot.study.MockResult
import xyz.brinotro.ouimot.study.MockRun

/** 一次模考：运行记录、成绩（可空）与标题。 */
internal data class RunEntry(val run: MockRun, val result: MockResult?, val title: String)
