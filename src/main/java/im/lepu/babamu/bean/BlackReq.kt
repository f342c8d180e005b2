package im.lepu.babamu.bean

/**
 * 黑名单操作
 */
class BlackReq (
    val toUserId: String,
    /** 令牌 */
    val token: String
)
