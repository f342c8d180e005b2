/*
 * Immutable record of a picture book, pairing its numeric ids with cover, title and description
 * text.
 */
package im.lepu.babamu.bean

data class PictureBook(val pictureBookId: Int,
                       val completionId: Int,
                       val cover: String,
                       val title: String,
                       val description: String,
                       val classId: Int)
