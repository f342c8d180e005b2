/*
 * Immutable data class holding one city, identified only by its non-null name.
 */
package im.lepu.babamu.bean

data class City(
    val citysName: String
)
