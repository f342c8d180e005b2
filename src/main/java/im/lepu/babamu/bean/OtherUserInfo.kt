/*
 * Holds another user's profile as the server sends it, with relationship fields such as isMyFriend
 * and needVerity kept as Int codes.
 */
package im.lepu.babamu.bean

import com.google.gson.annotations.SerializedName

data class OtherUserInfo(
    var birthday: String?,
    var area: String?,
    var role: Int=1,
    var isAddBlackUser: Int = 0,
    var gender: Int = 0,
    var signature: String?,
    var level: Int = 0,
    var noteName: String?,
    var avatar: String?,
    var realname: String?,
    val mobilePhone: String?,
    var imToken: String?,
    var nickname: String?,
    val friendRelation: String?,
    @SerializedName("class") var classNo:String? = null,
    var isMyFriend: Int,
    var needVerity: Int
)
