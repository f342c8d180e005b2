/*
 * Response values, all Int except rankingRewardDescription, which is empty when a constructor call
 * leaves it out.
 */
package im.lepu.babamu.bean

data class DoneFollowReadResp(
    val isReward: Int,
    val reward: Int,
    val isHomework:Int,
    val payHomework:Int,
    val addToRankingList: Int,
    val nextPictureBookId: Int,
    val readCount: Int,
    val unReadCount: Int,
    val rankingRewardDescription: String = ""
)
