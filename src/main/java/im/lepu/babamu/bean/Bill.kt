package im.lepu.babamu.bean

/**
 * 缴费进度账单
 */
data class Bill(
    val babaCurrency: Int,
    /**
     * 费用类型 1缴费 2退费
     */
    val costType: Int,
    /**
     * typeFee_课程名称/交缴会费 父级缴费类型
     */
    val billType: String,
    /**
     * createTime_课程开始时间 缴费创建时间
     */
    val createTime: String
)
