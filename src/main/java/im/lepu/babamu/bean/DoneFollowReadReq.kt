/*
 * Holds a token and a product id; both stay mutable vars after construction.
 */
package im.lepu.babamu.bean

data class DoneFollowReadReq(
    var token: String,
    var productId: Int
)
