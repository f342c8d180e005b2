package im.lepu.babamu.bean

/**
 * mobilePhones is private, so callers can set it only through the constructor or copy.
 */
data class CheckFriendsReq(
    /**
     * token: 登录验证用
     * mobilePhones: 移动电话号码列表
     */
   val token: String,

    private val mobilePhones: List<String>
)
