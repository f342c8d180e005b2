package im.lepu.babamu.bean

/**
 * 获取最新IM的Token
 */
data class GetNewImTokenReturnInfo(
    val imToken: String
)
