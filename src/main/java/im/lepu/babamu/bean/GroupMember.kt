package im.lepu.babamu.bean

/**
 * @Desc: 群成员Bean
 */
data class GroupMember(
        val userId: String,
        val headPortrait: String,
        val noteName: String?,
        val nickNameInGroup: String?,
        val nickName: String?,
        val isAddBlackUser: Int
)
