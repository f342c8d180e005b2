package im.lepu.babamu.bean

/**
 * 黑名单用户
 */
data class BlackUser(
    /** 用户id */
    val userId: Int,
    /** 用户头像 */
    val headPortrait: String,
    /** 用户备注名 */
    val noteName: String?,
    /** 用户昵称 */
    val nickName: String?,
    /** 1男 2女 */
    val gender: Int,
    /** 用户所在地区 */
    val area: String,
    /** 个性简介 */
    val signature: String
)
