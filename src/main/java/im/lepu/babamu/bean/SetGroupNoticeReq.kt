package im.lepu.babamu.bean

/**
 * @describe 设置群公告
 */

class SetGroupNoticeReq(val token: String,
                        val groupId: String,
                        val groupNotice: String)
