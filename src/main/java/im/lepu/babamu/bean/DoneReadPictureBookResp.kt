/*
 * Two read-only Int values, isReward and reward; equality compares both.
 */
package im.lepu.babamu.bean

data class DoneReadPictureBookResp(
    val isReward: Int,
    val reward: Int
)
