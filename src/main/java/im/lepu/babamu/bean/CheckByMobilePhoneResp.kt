package im.lepu.babamu.bean

/**
 * isMyFriend defaults to 0 (not friends) when omitted, but friendInfo has no default and must
 * always be given.
 */
data class CheckByMobilePhoneResp(
    /**
     * isMyFriend: 与查询手机号用户是否是好友关系; 0 否, 1 是;
     */
    var isMyFriend: Int = 0,

    /**
     * area: 用户所在地区;
     * isAddBlackUser: 与查询手机号用户关系是否是黑名单; 0 否, 1 是;
     * gender: 性别, 0 不知道, 1 男, 2 女;
     * nickName: 用户昵称;
     * headPortrait: 用户头像;
     * userId: 操作用户的id;
     * noteName: 好友备注;
     * signature: 个性签名;
     */
    var friendInfo: CheckMobilePhoneInfo
)
