package im.lepu.babamu.bean

/**
 * 申请加好友；验证信息和备注名可为 null
 */
data class MakeFriendReq(
    val toUserId: String,
    val token: String,
    val applyMessage: String? = null,
    val noteName: String? = null
)
