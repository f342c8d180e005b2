/*
 * Carries the same two Int counts as FollowReadCountResp, plus a recording string.
 */
package im.lepu.babamu.bean

data class FollowReadResp (
    val readCount: Int,
    val unReadCount: Int,
    val recording: String
)
