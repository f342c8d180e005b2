package im.lepu.babamu.bean

/**
 * 通过好友
 */
data class AcceptFriendReq(
    val msgId: Int,
    val token: String,
    val noteName: String? = null
)
