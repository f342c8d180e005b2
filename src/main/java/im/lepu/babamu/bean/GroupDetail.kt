package im.lepu.babamu.bean

/**
 * 群详情
 */
data class GroupDetail(
    val groupId: String,// 群ID
    val groupName: String,// 群名称
    val groupNotice: String?,// 群公告
    val groupNoticeTime: String,// 群公告生成时间
    val groupHeadPortrait: String?,// 群头像
    val groupMasterAvatar: String?,// 群主头像
    val groupMasterName: String?,// 群主名
    val amIMaster: Int = 0,// 我是否是群主（0否，1是）
    val myNickNameInGroup: String,
    val memberQuantity: Int = 0,// 群成员数量
    val members: List<GroupMember>
)
