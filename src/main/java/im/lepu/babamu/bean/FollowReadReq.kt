/*
 * Mutable data class whose fields are all non-null: a token, three Int ids and a recording string.
 */
package im.lepu.babamu.bean

data class FollowReadReq (
        var token: String,
        var pictureBookId: Int,
        var productId: Int,
        var bubbleId: Int,
        var recording: String
)
