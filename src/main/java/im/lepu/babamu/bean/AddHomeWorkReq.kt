package im.lepu.babamu.bean

/**
 * 布置作业参数
 */
data class AddHomeWorkReq(
    val token: String,
    val classId: Int,
    val homeworkTime: String,
    val classPictureBookIds: List<Int>
)
