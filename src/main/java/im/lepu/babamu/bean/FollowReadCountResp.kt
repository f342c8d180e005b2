/*
 * Immutable pair of Int counts: readCount and unReadCount.
 */
package im.lepu.babamu.bean

data class FollowReadCountResp (
        val readCount: Int,
        val unReadCount: Int
)
