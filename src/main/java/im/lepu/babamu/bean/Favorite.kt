/*
 * One favorite picture book entry; data-class equality compares all four fields.
 */
package im.lepu.babamu.bean

data class Favorite(
    val pictureBookId: Int,
    val cover: String,
    val title: String,
    val description: String
)
