package im.lepu.babamu.bean

/**
 * 用户登录请求，password 为小写 MD5
 */
data class LoginReq(
    val mobilePhone: String,
    val password: String
)
