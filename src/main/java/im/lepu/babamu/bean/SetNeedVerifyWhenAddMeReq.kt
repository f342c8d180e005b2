package im.lepu.babamu.bean

/**
 * @describe 设置加好友是否需要验证
 */
data class SetNeedVerifyWhenAddMeReq(val needVerifyWhenAddMe: Int,
                                     val token: String)
