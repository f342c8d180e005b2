/*
 * Request that pairs a token with the productId of the homework to pay for.
 */
package im.lepu.babamu.bean

data class PayHomeworkReq(
    var token:String,
    var productId:Int,
)
