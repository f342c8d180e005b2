package im.lepu.babamu.bean

/**
 * 标记生词请求
 */
data class MarkNewWordReq(
    val token: String,
    val bubbleId: Int
)
