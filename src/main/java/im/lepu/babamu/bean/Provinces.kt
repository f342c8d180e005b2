/*
 * Pairs one province name with its list of City entries.
 */
package im.lepu.babamu.bean

data class Provinces(
    val provinceName: String,
    val citys: List<City>
)
