/*
 * Wraps a list of new-friend entries as a single value.
 */
package im.lepu.babamu.bean

data class NewFriendResp(
    val newFriends: List<NewFriend>
)
