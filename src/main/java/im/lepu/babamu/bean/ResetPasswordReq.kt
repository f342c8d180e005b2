package im.lepu.babamu.bean

/**
 * @describe 重设密码
 */
data class ResetPasswordReq(val mobilePhone: String, val verificationCode: String, val newPassword: String)
