/*
 * Holds one comment's text, time, and author nickname and avatar; serializable.
 */
package im.lepu.babamu.bean

import java.io.Serializable

data class CommentListResp(
    val content: String,
    val commentTime: String,
    val nickname: String,
    val avatar: String
):Serializable
