package im.lepu.babamu.bean

/**
 * 获取生字表列表
 */
data class GetMyNewWordsReturnInfo(
    val newWordId: Int,
    val name: String,
    val file: String,
    val fileType: Int
)
