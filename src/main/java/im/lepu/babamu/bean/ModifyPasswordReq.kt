package im.lepu.babamu.bean

/**
 * 修改密码请求，两个密码都为小写 MD5
 */
data class ModifyPasswordReq(
    val token: String,
    val oldPassword: String,
    val newPassword: String
)
