package im.lepu.babamu.bean

/**
 * 退出登录请求
 */
data class LogoutReq(
    val userId: String
)
