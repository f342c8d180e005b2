/*
 * Immutable pair of an Int userBabaCurrency value and a list of Bill entries.
 */
package im.lepu.babamu.bean

data class GetBillsReturnInfo(
    val userBabaCurrency: Int,
    val bills: List<Bill>
)
