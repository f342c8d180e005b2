/*
 * Groups a token, a product id and comment text, all mutable.
 */
package im.lepu.babamu.bean

data class CommentProductReq(var token: String, var productId: Int, var content: String)
