/*
 * Detail of one homework picture book, Serializable; only homeworkTime and completionList can be
 * reassigned.
 */
package im.lepu.babamu.bean

import java.io.Serializable

data class WorkDetailResp(
    val title: String,
    val cover: String,
    val className: String,
    val description: String,
    val pictureBookId: Int,
    var homeworkTime: String,
    var completionList: List<DoneBean>,
) : Serializable
