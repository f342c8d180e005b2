package im.lepu.babamu.bean

/**
 * 点赞或收藏作品请求（再次请求即取消）
 */
data class LikeProductReq(
    val token: String,
    val productId: Int
)
