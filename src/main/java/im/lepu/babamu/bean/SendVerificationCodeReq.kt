package im.lepu.babamu.bean

/**
 * @describe 发送验证码请求
 */
data class SendVerificationCodeReq(val mobilePhone: String, val use: Int)
