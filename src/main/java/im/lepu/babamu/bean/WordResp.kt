package im.lepu.babamu.bean

/**
 * 绘本页单词；fileType 0音频 其他为视频，isMark 1已加入生词
 */
data class WordResp(
    val bubbleId: Int,
    val name: String,
    val file: String,
    val fileType: Int,
    var isMark: Int
)
