package im.lepu.babamu.bean

/**
 * 获取最新的IM
 */
data class GetNewImTokenReq(
    val userId: String
)
