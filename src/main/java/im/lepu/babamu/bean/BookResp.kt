package im.lepu.babamu.bean

import java.io.Serializable

/**
 * 班级绘本；checked 和 enabled 是本地选择状态
 */
data class BookResp(
    val pictureBookId: Int,
    val classPictureBookId: Int,
    val classId: Int,
    val title: String,
    val description: String,
    val cover: String,
    var checked: Boolean = false,
    var enabled: Boolean = false
) : Serializable
