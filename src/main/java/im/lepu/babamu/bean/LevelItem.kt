/*
 * Pairs a cover string with an integer level, and equality compares both.
 */
package im.lepu.babamu.bean

data class LevelItem(
    val cover: String,
    val level: Int
)
