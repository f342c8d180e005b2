package im.lepu.babamu.bean

/**
 * @describe 设置用户的群内名称
 */

class SetNickNameInGroupReq(val groupId: String,
                            val nickName: String,
                            val token: String)
