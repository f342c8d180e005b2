/*
 * Groups per-contact status with defaults: isMyFriend and hasRegistered start at 0, needVerify at
 * -1.
 */
package im.lepu.babamu.bean

data class PhoneContactsBaBaMuInfo(var isMyFriend: Int = 0,
                                   var needVerify: Int = -1,
                                   var friendInfo: FriendInfo = FriendInfo(),
                                   var hasRegistered: Int = 0)
