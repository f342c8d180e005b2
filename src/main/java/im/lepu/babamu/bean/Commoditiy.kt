/*
 * Holds a commodity's id, name, picture and babaCurrency amount, all mutable.
 */
package im.lepu.babamu.bean

data class Commoditiy(
    var commodityId: Int,
    var name: String,
    var picture: String,
    var babaCurrency: Int
) {

}
