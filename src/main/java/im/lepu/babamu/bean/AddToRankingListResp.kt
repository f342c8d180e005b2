/*
 * Immutable data class pairing a reward flag with a reward count.
 */
package im.lepu.babamu.bean

data class AddToRankingListResp(
    /**
     * 是否奖励；1是；0否
     */
    val isReward: Int,
    /**
     * 奖励数量
     */
    val reward: Int
)
