package im.lepu.babamu.bean

/**
 * 修改用户信息请求；只发送不为 null 的字段
 */
data class ModifyUserInfoReq(
    val token: String,
    var avatar: String? = null,
    var nickname: String? = null,
    var signature: String? = null,
    var area: String? = null,
    /** 1男 2女 */
    var gender: Int? = null
)
