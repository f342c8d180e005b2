/*
 * Immutable detail record of one picture book; its status fields, such as isFavorite, doneRead and
 * scoreStatus, are held as plain Int values.
 */
package im.lepu.babamu.bean

data class PictureBookDetail(val pictureBookId: Int,
                             val cover: String,
                             val title: String,
                             val description: String,
                             val isFavorite: Int,
                             val homeworkSign: Int,
                             val doneRead: Int,
                             val scoreStatus: Int)
