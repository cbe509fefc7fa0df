package xyz.brinotro.ouimot.app.update

import kotlinx.serialization.Serializable

/**
 * 一个 release 的更新信息：版本号、安装包地址、SHA-256 摘要和大小。
 */
@Serializable
data class Release(
    val versionCode: Long,
    val versionName: String,
    /** 缺省为 0。 */
    val minimumVersionCode: Long = 0,
    val url: String,
    val sha256: String,
    val size: Long,
    val notes: String = "",
)
