package im.lepu.babamu.bean

/**
 * Flags hold 0 or 1 and gender holds 0 to 2; userId is the only text field that cannot be null.
 */
data class CheckMobilePhoneInfo(
    /**
     * area: 用户所在地区;
     * isAddBlackUser: 与查询手机号用户关系是否是黑名单; 0 否, 1 是;
     * gender: 性别, 0 不知道, 1 男, 2 女;
     * nickName: 用户昵称;
     * needVerify: 是否需要验证; 0 否, 1 是;
     * signature: 个性签名
     * headPortrait: 用户头像;
     * userId: 操作用户的id;
     * noteName: 好友备注;
     */
    var area: String?,
    var isAddBlackUser: Int,
    var gender: Int,
    var signature: String?,
    var noteName: String?,
    var nickName: String?,
    var needVerify: Int,
    var headPortrait: String?,
    var userId: String
)
