/*
 * Holds one commodity's fields; because pictures is an Array, the generated equals and hashCode
 * compare it by reference, not contents.
 */
package im.lepu.babamu.bean

data class GetCommodityDetailReturnInfo(
        val commodityId: Int,
        val name: String,
        val picture: String,
        val babaCurrency: Int,
        val detail: String,
        val pictures:Array<String>
)
