/*
 * Pairs one creation time string with the picture books listed under it.
 */
package im.lepu.babamu.bean

data class HistoryPictureBookResp(val createTime: String,
                                  val historyRecordList: List<MyPictureBook>)
