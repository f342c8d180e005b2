/*
 * Holds the two agreement texts; as a data class, equality compares both strings.
 */
package im.lepu.babamu.bean

data class GetServiceAgreementReturnInfo(
    val confidentialityAgreement: String,// 保密协议
    val serviceAgreement: String // 服务协议
)
