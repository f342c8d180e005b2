/*
 * Immutable data class wrapping one read-only list of Provinces values.
 */
package im.lepu.babamu.bean

data class CityInfo(
    val provinces: List<Provinces>
)
