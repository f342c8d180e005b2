/*
 * Holds one new-friend entry in which every field may be null.
 */
package im.lepu.babamu.bean

data class NewFriend(
    var isSender:Int?,
    var makingStatus:Int?,
    var msgId:Int?,
    var friendInfo:Info?,
    var message:String?
)
