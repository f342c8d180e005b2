package im.lepu.babamu.bean

/**
 * The signed-in user, as the server returns it and PreferenceUtil stores it. role 0 is a teacher,
 * 1 a student; classNo "未分配" means no class yet.
 */
data class UserInfo(
    val userId: String,
    val token: String?,
    val imToken: String,
    var nickname: String?,
    var avatar: String?,
    var signature: String?,
    val mobilePhone: String?,
    val classNo: String?,
    var area: String?,
    var gender: Int,
    val level: Int,
    val role: Int,
    val babaCurrency: Int,
    val showOxford: Int,
    val QRCode: String?,
    var needVerify: Int
)
