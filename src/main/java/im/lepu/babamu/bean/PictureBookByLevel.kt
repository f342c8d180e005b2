/*
 * Picture book record whose ids arrive as strings; only x and y are mutable, so its position can
 * change after construction.
 */
package im.lepu.babamu.bean

data class PictureBookByLevel(val pictureBookId: String,
                              val title: String,
                              val cover: String,
                              val description: String,
                              val classId: String,
                              val lockStatus: Int,
                              var x: Int,
                              var y: Int)
