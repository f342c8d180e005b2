/*
 * Immutable pair of a token and a productId, compared by value.
 */
package im.lepu.babamu.bean

data class DeleteProductReq(val token: String, val productId: Int)
