package im.lepu.babamu.bean

/**
 * Token, picture book id and class id, all mutable vars.
 */
data class FavoritePictureBookReq(
    var token: String,
    var pictureBookId: Int,
    var classId: Int
)
