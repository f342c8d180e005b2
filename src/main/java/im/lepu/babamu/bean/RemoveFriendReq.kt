/*
 * Pairs a friend's user id with a token for one remove-friend request.
 */
package im.lepu.babamu.bean

data class RemoveFriendReq(
    val friendUserId: String,
    val token: String
)
