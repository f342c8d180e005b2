/*
 * Response to a homework payment, holding the Int fields isReward and reward.
 */
package im.lepu.babamu.bean

data class PayHomeworkResp(
    val isReward: Int,
    val reward: Int,

)
