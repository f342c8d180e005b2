/*
 * Mutable request like FollowReadReq, but it holds only the token, bubbleId and recording, with no
 * picture book or product id.
 */
package im.lepu.babamu.bean

data class FollowTaskReadReq(
        var token: String,
        var bubbleId: Int,
        var recording: String
)
