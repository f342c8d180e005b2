/*
 * Read-only token and picture book id; use copy() to get changed values.
 */
package im.lepu.babamu.bean

data class DoneReadPictureBookReq(
    val token: String,
    val pictureBookId: Int
)
