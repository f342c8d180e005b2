/*
 * Every field is nullable and defaults to null, so FriendInfo() builds an empty instance; userId
 * is a String here.
 */
package im.lepu.babamu.bean

data class FriendInfo (
    var mobilePhone: String? = null,
    var gender: Int? = null,
    var name: String? = null,
    var headPortrait: String? = null,
    var userId: String? = null
)
