/*
 * Request body carrying a group ID, notice text and caller token.
 */
package im.lepu.babamu.bean

data class SendGroupNoticeReq(val groupId: String,
                              val groupNotice: String,
                              val token: String)
