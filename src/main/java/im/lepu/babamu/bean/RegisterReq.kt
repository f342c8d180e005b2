/*
 * Groups the mobile phone number, password and verification code of one registration request.
 */
package im.lepu.babamu.bean

data class RegisterReq(
    val mobilePhone: String,
    val password: String,
    val verificationCode: String
)
