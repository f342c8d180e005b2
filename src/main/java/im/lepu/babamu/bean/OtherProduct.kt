/*
 * Holds a product's fields plus a nickname, all read-only once built.
 */
package im.lepu.babamu.bean

data class OtherProduct(
    val productId: Int,
    val cover: String,
    val title: String,
    val description: String,
    val nickname: String
)
