/*
 * Same fields as DoneReadPictureBookReq, but declared as mutable vars.
 */
package im.lepu.babamu.bean

data class DoneTaskFollowReadReq(
    var token: String,
    var pictureBookId: Int
)
