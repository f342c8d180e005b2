/*
 * Pairs a createTime string with a read-only list of OtherProduct entries.
 */
package im.lepu.babamu.bean

data class GetFavoriteProductListReturnInfo(
        val createTime: String,
        val favoriteList: List<OtherProduct>
)
