package im.lepu.babamu.bean

/**
 * @Desc: 判断用户是否收藏过
 */
data class IsFavoriteResp(
        val isFavorited: Int
)
