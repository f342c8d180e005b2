/*
 * Request holding a token and product id, both mutable vars.
 */
package im.lepu.babamu.bean

data class AddToRankingListReq(
    var token: String,
    var productId: Int
)
