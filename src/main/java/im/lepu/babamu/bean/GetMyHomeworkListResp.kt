package im.lepu.babamu.bean

/**
 * 我的作业详情
 */
data class GetMyHomeworkListResp(
    val homeworkDate: String,
    val pictureBooks: List<PictureBook>
)
