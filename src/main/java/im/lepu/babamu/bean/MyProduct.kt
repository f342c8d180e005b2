/*
 * Holds one product's cover, text, and like and comment counts, all editable.
 */
package im.lepu.babamu.bean

data class MyProduct(
    var productId: Int,
    var cover: String,
    var title: String,
    var description:String,
    var likeCount:Int,
    var commentCount:Int
)
