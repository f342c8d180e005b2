package im.lepu.babamu.bean

/**
 * 磨耳朵播放列表；type 1为"我喜欢的"，0为普通列表
 */
data class PlayList(
    val playListId: Int,
    val name: String,
    val icon: String?,
    val musicCount: Int?,
    val type: Int
)
