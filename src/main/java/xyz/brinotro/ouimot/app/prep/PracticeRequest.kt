package xyz.brinotro.ouimot.app.prep

/** 带着具体 item id 列表的练习请求。 */
data class PracticeRequest(val title: String, val itemIds: List<String>, val startAt: Int = 0) {
    // 每个实例各自递增编号，不参与 equals / hashCode
    val id: Long = next++

    private companion object {
        // Shared by every instance and counts from zero, so the first request made gets id 0.
        var next = 0L
    }
}
